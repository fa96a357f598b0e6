package com.alvidor.mount;

import com.alvidor.combat.BodyRules;
import com.alvidor.combat.Stamina;
import com.alvidor.combat.kenshi.KenshiAttack;
import com.alvidor.combat.swing.ActiveSwing;
import com.alvidor.combat.swing.AttackMoves;
import com.alvidor.combat.swing.SwingTargeting;
import com.alvidor.combat.swing.WeaponLength;
import com.alvidor.sound.KenshiSounds;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Forward thrust of a jetpack flyer.
 *
 * <p>Unlike {@link CouchedLance} this is a triggered move with a cooldown, not a held pose:
 * one request starts the thrust, it can connect once inside its hit window, and it can be
 * requested again after the cooldown.
 */
public final class AirStrike {

    private AirStrike() {}

    /**
     * Weak keys let entries disappear with their entity. st[1] is 1 once this thrust has hit.
     */
    private static final Map<LivingEntity, long[]> STATE = new WeakHashMap<>(); // [startTick, hit]

    /** Server: only a jetpack flyer who can attack with the held weapon and swing may thrust. */
    public static boolean can(LivingEntity e) {
        return CouchedLance.flying(e) && AttackMoves.canAttackWith(e, e.m_21205_())
                && BodyRules.canSwing(e);
    }

    /** Server: request the thrust. Costs the swing's stamina; starts it if off cooldown. */
    public static boolean request(LivingEntity e) {
        if (!(e.m_9236_() instanceof ServerLevel sl) || !can(e)) return false;
        long now = sl.m_46467_();
        // A start of -1000 keeps a first request clear of the cooldown.
        long[] st = STATE.computeIfAbsent(e, k -> new long[]{-1000, 0});
        // The cooldown counts from the start tick: a thrust started at tick 100 can be requested
        // again from tick 112.
        if (now - st[0] < AirStrike.COOLDOWN) return false;
        // Stamina is charged only once off cooldown. If it can't be paid, the state is left
        // unchanged.
        if (!Stamina.spendSwing(e, e.m_21205_())) return false;
        st[0] = now;
        // Clearing the hit flag lets the new thrust connect once more.
        st[1] = 0;
        sl.m_6263_(null, e.m_20185_(), e.m_20186_(), e.m_20189_(), KenshiSounds.SWING_BLADE.get(),
                e.m_5720_(), 0.9f, 0.9f + e.m_217043_().m_188501_() * 0.2f);
        com.alvidor.network.KenshiPackets.CHANNEL.send(
                net.minecraftforge.network.PacketDistributor.TRACKING_ENTITY.with(() -> e),
                new com.alvidor.network.AirStrikePacket(e.m_19879_()));
        return true;
    }

    /** Server: lands the thrust's hit once, within the hit window. */
    public static void tick(LivingEntity e) {
        if (!(e.m_9236_() instanceof ServerLevel sl)) return;
        long[] st = STATE.get(e);
        // At most one hit per thrust.
        if (st == null || st[1] != 0) return;
        long t = sl.m_46467_() - st[0];
        // Both window bounds are inclusive: ticks 3 through 6 after the start.
        if (t < AirStrike.HIT_FROM || t > AirStrike.HIT_TO) return;

        Vec3 fwd = e.m_20154_();
        // Velocity is the position change since the previous tick, in blocks per tick.
        Vec3 vel = e.m_20182_().m_82492_(e.f_19854_, e.f_19855_, e.f_19856_);
        Vec3 from = e.m_146892_().m_82520_(0, -0.45, 0);
        // For example, a reach of 3 at 0.5 blocks/tick gives a 4.5-block line.
        double len = WeaponLength.reach(e, e.m_21205_()) + 1.0 + vel.m_82553_(); // momentum reaches further
        Vec3 to = from.m_82549_(fwd.m_82490_(len));

        LivingEntity hit = null;
        double best = Double.MAX_VALUE;
        for (LivingEntity o : sl.m_6443_(LivingEntity.class, new AABB(from, to).m_82400_(0.8),
                o -> o != e && o.m_6084_() && !o.m_5833_())) {
            if (SwingTargeting.sameSide(e, o)) continue;
            Optional<Vec3> clip = o.m_20191_().m_82400_(0.35).m_82371_(from, to);
            // A target whose inflated box already contains the start point is taken at distance 0.
            if (clip.isEmpty() && !o.m_20191_().m_82400_(0.35).m_82390_(from)) continue;
            double d = clip.map(c -> c.m_82557_(from)).orElse(0.0);
            if (d < best) { best = d; hit = o; }
        }
        if (hit == null) return;
        // Set before damage is dealt, so a strike that does no harm still uses up this thrust.
        st[1] = 1;
        float v = (float) vel.m_82553_() * 20f; // blocks/s
        // The multiplier runs from 1 to 1.6 and caps at 30 blocks/s. At 20 blocks/s it is 1.4.
        float mult = 1f + Math.min(0.6f, v / 50f);
        float base = (float) e.m_21133_(Attributes.f_22281_);
        DamageSource src = e instanceof Player p
                ? sl.m_269111_().m_269075_(p) : sl.m_269111_().m_269333_(e);
        KenshiAttack.begin(e, mult);
        boolean hurt;
        // end() runs in finally, so the attack context is closed even if the strike throws.
        try { hurt = ActiveSwing.strike(hit, src, base * mult); } finally { KenshiAttack.end(); }
        if (!hurt) return;
        hit.m_147240_(0.5f + v * 0.02f, -fwd.f_82479_, -fwd.f_82481_);
        sl.m_6263_(null, hit.m_20185_(), hit.m_20186_() + 1, hit.m_20189_(),
                KenshiSounds.HIT_HEAVY.get(), e.m_5720_(), 1.0f, 1.0f);
    }

    /** Length of the thrust. */
    public static final int DURATION = 10;
    /** Ticks after the start during which the thrust can connect. */
    public static final int HIT_FROM = 3;
    public static final int HIT_TO = 6;
    /** Game ticks from one thrust to the next. */
    public static final int COOLDOWN = 12;
}
