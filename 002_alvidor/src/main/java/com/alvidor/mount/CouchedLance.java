package com.alvidor.mount;

import com.alvidor.combat.swing.ActiveSwing;
import com.alvidor.combat.swing.AttackMoves;
import com.alvidor.combat.swing.SwingRegistry;
import com.alvidor.combat.swing.SwingTargeting;
import com.alvidor.combat.swing.WeaponLength;
import com.alvidor.skills.EntitySkills;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.sound.KenshiSounds;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Couched-lance charge for a polearm carried on horseback or by a jetpack flyer.
 *
 * <p>While fast enough the lance is raised over time; once fully raised, the first
 * enemy on the line in front of the rider is struck with damage growing with speed,
 * followed by a short cooldown.
 */
public final class CouchedLance {

    private CouchedLance() {}

    /** Speed (blocks/s) from which the lance is lowered and the charge builds up. */
    public static final float COUCH_FROM = 6.0f;
    /** Minimum speed (blocks/s) to hold the lance couched at all. */
    public static final float RAISE_BELOW = 5.0f;
    /** Per-second raise and drop rates of the couch state. */
    private static final float GAIN_PER_SEC = 0.75f, LOSE_PER_SEC = 3.0f;
    /** Couch state from which a charge can strike. */
    private static final float READY = 0.9f;

    /**
     * Weak keys drop entries with their entity. The second slot is the tick from which the next
     * charge may strike.
     */
    private static final Map<LivingEntity, float[]> STATE = new WeakHashMap<>(); // [raise 0..1, nextCharge tick]

    /** Ground speed of the horse under a rider, or 0 when not on a horse. */
    public static float horseSpeed(LivingEntity rider) {
        return rider.m_20202_() instanceof net.minecraft.world.entity.animal.horse.AbstractHorse h
                ? com.alvidor.animal.HorsePose.groundSpeed(h) : 0f;
    }

    /** Whether the entity is gliding with a jetpack on. */
    public static boolean flying(LivingEntity rider) {
        return rider.m_21255_() && com.alvidor.item.armor.Jetpack.wears(rider);
    }

    /** Charge speed: scaled flight speed for a jetpack flyer, else the horse's ground speed. */
    public static float speed(LivingEntity rider) {
        if (flying(rider)) {
            var v = rider.m_20182_().m_82492_(rider.f_19854_, rider.f_19855_, rider.f_19856_);
            // Blocks/tick times 20 gives blocks/s, then divided by 2.5. For example 0.75
            // blocks/tick is 15 blocks/s, which becomes 6.0 and just meets COUCH_FROM.
            return (float) v.m_82553_() * 20f / 2.5f;
        }
        return horseSpeed(rider);
    }

    /** Mounted or flying, polearm in hand, not attacking and fast enough to hold the lance couched. */
    public static boolean canCouch(LivingEntity rider, boolean attacking) {
        return (rider.m_20202_() instanceof AbstractHorse || flying(rider))
                && AttackMoves.classOf(rider.m_21205_()) == AttackMoves.WeaponClass.POLEARM
                && !attacking && speed(rider) >= RAISE_BELOW;
    }

    /** True only while couched and fast enough to charge. */
    public static boolean lowered(LivingEntity rider, boolean attacking) {
        // Between RAISE_BELOW and COUCH_FROM the lance is held but not lowered.
        return canCouch(rider, attacking) && speed(rider) >= COUCH_FROM;
    }

    /** Server tick: raise/lower the lance and, above a real charge, hit. */
    public static void tick(LivingEntity rider) {
        if (!(rider.m_9236_() instanceof ServerLevel sl)) return;
        // Starts at raise 0 and next-charge tick 0, so the first charge is not held back by a
        // cooldown.
        float[] st = STATE.computeIfAbsent(rider, r -> new float[2]);
        float v = speed(rider);
        boolean can = canCouch(rider, SwingRegistry.get(sl).isBusy(rider));

        // Per tick the raise gains 0.0375, so 0 to READY takes 24 ticks. It loses 0.15 per tick,
        // so full to empty takes about 7 ticks. Couched but slower than COUCH_FROM, it holds
        // steady.
        st[0] = Mth.m_14036_(st[0] + (can && v >= COUCH_FROM ? GAIN_PER_SEC / 20f
                : can ? 0f : -LOSE_PER_SEC / 20f), 0f, 1f);

        // Strike only when fully raised and off cooldown
        if (st[0] < READY || sl.m_46467_() < st[1]) return;

        // On the ground the strike follows the horse's heading; in the air it follows
        // the flyer's look direction
        Vec3 fwd;
        if (flying(rider)) {
            fwd = rider.m_20154_();
        } else {
            // Yaw in degrees becomes radians. On the ground the line is flat along the mount's
            // heading.
            float yaw = rider.m_20202_().m_146908_() * 0.017453292F;
            fwd = new Vec3(-Mth.m_14031_(yaw), 0, Mth.m_14089_(yaw));
        }
        Vec3 from = rider.m_146892_().m_82520_(0, -0.45, 0);
        // The strike line runs weapon reach plus 0.8 blocks from just below eye height.
        Vec3 to = from.m_82549_(fwd.m_82490_(WeaponLength.reach(rider, rider.m_21205_()) + 0.8));

        LivingEntity hit = null;
        double best = Double.MAX_VALUE;
        // Never targets the rider or its own mount.
        for (LivingEntity o : sl.m_6443_(LivingEntity.class, new AABB(from, to).m_82400_(0.6),
                o -> o != rider && o != rider.m_20202_() && o.m_6084_()
                        && (rider.m_20202_() == null || !o.m_20365_(rider)))) {
            if (SwingTargeting.sameSide(rider, o)) continue;
            java.util.Optional<Vec3> clip = o.m_20191_().m_82400_(0.15).m_82371_(from, to);
            if (clip.isEmpty()) continue;
            double d = clip.get().m_82557_(from);
            if (d < best) { best = d; hit = o; }
        }
        if (hit == null) return;

        // Damage grows with speed, capped at 3.5x
        float base = (float) rider.m_21133_(Attributes.f_22281_);
        // At 6 blocks/s the multiplier is 1.2, rising to the 3.5 cap at about 10.9 blocks/s.
        float mult = Math.min(3.5f, 1.2f * (float) Math.pow(v / COUCH_FROM, 1.8));
        net.minecraft.world.damagesource.DamageSource src = rider instanceof Player p
                ? sl.m_269111_().m_269075_(p) : sl.m_269111_().m_269333_(rider);
        boolean hurt;
        // end() runs in finally, so the attack context is closed even if the strike throws.
        com.alvidor.combat.kenshi.KenshiAttack.begin(rider, mult);
        try { hurt = ActiveSwing.strike(hit, src, base * mult); }
        finally { com.alvidor.combat.kenshi.KenshiAttack.end(); }
        // The charge resets and cools down whether or not the strike did damage
        st[0] = 0f;
        // A 20-tick cooldown. Since the raise restarts from 0, the next strike comes no sooner
        // than 24 ticks anyway.
        st[1] = sl.m_46467_() + 20;
        if (!hurt) return;
        hit.m_147240_(0.8f + v * 0.05f, -fwd.f_82479_, -fwd.f_82481_);
        sl.m_6263_(null, hit.m_20185_(), hit.m_20186_() + 1, hit.m_20189_(),
                KenshiSounds.HIT_HEAVY.get(), rider.m_5720_(), 1.0f, 0.8f);
        // No riding XP for jetpack charges; polearm XP either way
        if (!flying(rider)) EntitySkills.addXp(rider, KenshiSkill.RIDING, 1f);
        com.alvidor.skills.EntitySkills.addXp(rider, KenshiSkill.POLEARMS, 1f);
    }
}
