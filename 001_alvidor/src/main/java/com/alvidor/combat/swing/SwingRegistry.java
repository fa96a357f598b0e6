package com.alvidor.combat.swing;

import com.alvidor.combat.BodyRules;
import com.alvidor.combat.player.PlayerStamina;
import com.alvidor.entity.KenshiMobBase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Per-level swing bookkeeping. Instance per ServerLevel so combat in different
 * dimensions can never tangle.
 */
public final class SwingRegistry {

    /**
     * Weak keys let an unloaded level be collected along with its registry.
     */
    private static final WeakHashMap<Level, SwingRegistry> INSTANCES = new WeakHashMap<>();
    public static final boolean REQUIRE_AIM = true;
    public static final boolean PLAYER_NO_SIDE_FILTER = true;

    public static SwingRegistry get(Level level) {
        // Created lazily on the first call for a level.
        return INSTANCES.computeIfAbsent(level, l -> new SwingRegistry());
    }

    private SwingRegistry() {}

    /** entity id -> in-flight swing. */
    private final Map<Integer, ActiveSwing> active = new HashMap<>();
    /** entity id -> multi-hit combo counter. */
    private final Map<Integer, ComboState> combos = new HashMap<>();

    /** True while {@code e} has a swing in flight; a new one cannot start until it resolves. */
    public boolean isBusy(LivingEntity e) {
        return active.containsKey(e.m_19879_());
    }

    /** Ticks left in {@code e}'s current swing (until its strike resolves), or -1. */
    public int ticksUntilHit(LivingEntity e) {
        ActiveSwing s = active.get(e.m_19879_());
        return s == null ? -1 : s.ticksUntilHit();
    }

    /** Cut {@code e}'s current swing off, if there is one. */
    public void cancel(LivingEntity e) {
        ActiveSwing s = active.get(e.m_19879_());
        if (s != null) s.cancel();
    }

    /**
     * Start a swing for {@code attacker}. Returns the move played, or null if the
     * swing could not start.
     *
     * @param intended who the swing is meant for; may be null to aim along the look ray.
     */
    @Nullable
    public AttackMove start(LivingEntity attacker, @Nullable LivingEntity intended) {
        return start(attacker, intended, 1.0f);
    }

    /** As above, with a bonus multiplier passed on to the swing. */
    @Nullable
    public AttackMove start(LivingEntity attacker, @Nullable LivingEntity intended, float bonusMult) {
        // Every refusal returns before anything changes, so a refused swing leaves combo, stamina
        // and aim untouched.
        if (!(attacker.m_9236_() instanceof ServerLevel)) return null;
        if (isBusy(attacker)) return null;
        if (!attacker.m_6084_()) return null;
        if (BlockDefence.isStunned(attacker)) return null;   // staggered - no swing

        if (!canSwing(attacker)) return null;
        // Checked before the combo advances - a refused swing must not consume its slot
        // in the chain.
        if (!BodyRules.canUseSwingCombat(attacker)) return null;
        // A player needs the stamina for a swing of the held weapon.
        if (attacker instanceof Player pre && !PlayerStamina.canSwing(pre, pre.m_21205_())) return null;

        ComboState combo = comboFor(attacker);
        // pick receives the combo state and may advance it. All refusals must come before this
        // line.
        AttackMove move = AttackMoves.pick(attacker.m_21205_(), combo, attacker.f_19797_);
        // No move for the held item: nothing has been charged yet.
        if (move == null) return null;

        // A player pays the swing's stamina cost.
        if (attacker instanceof Player pl) PlayerStamina.spendSwing(pl, pl.m_21205_());

        // Aim at the intended target, or whatever the look ray finds within the move's reach.
        LivingEntity aim = intended != null ? intended : SwingTargeting.rayPick(attacker, move.reach);
        // A player's swing hits on either side; a mob's strike keeps to the side of its aim.
        boolean noFilter = attacker instanceof Player;
        // A mob with no aim gets the "-" key rather than null. Null is used for players.
        String side = noFilter
                ? null
                : aim != null ? SwingTargeting.sideKey(aim) : "-";

        // Mobs pick one of five attack variants at random.
        if (attacker instanceof KenshiMobBase mob) {
            // Uniform roll over variants 0..4.
            int roll = mob.m_217043_().m_188503_(5);
            mob.setAttackVariant((byte) roll);
        }
        boolean isPlayer = attacker instanceof Player;
        // Mobs swing the main hand; a player's hand is not forced.
        if (!isPlayer) attacker.m_6674_(InteractionHand.MAIN_HAND);
        // The body moves with the swing. Players are excluded.
        if (!isPlayer) lunge(attacker, aim);

        if (SwingDebug.on()) {
            // Anchored at the attacker, so only watchers near it receive the trace.
            SwingDebug.origin(attacker.m_146892_());
            // The AIM segment is drawn only for look-ray swings, out to the move's reach.
            if (intended == null)
                SwingDebug.seg(attacker.m_146892_(),
                        attacker.m_146892_().m_82549_(attacker.m_20154_().m_82490_(move.reach)),
                        SwingDebug.AIM);
        }
        boolean sideFiltered = isPlayer && !noFilter;
        ActiveSwing swing = new ActiveSwing(attacker, move, side, bonusMult, sideFiltered);
        // Read after pick, so the swing carries the combo position it was picked for.
        swing.setComboIndex(combo.index);
        swing.setHitEveryone(noFilter);
        // Registered last, once the swing is fully built.
        active.put(attacker.m_19879_(), swing);
        return move;
    }

    private ComboState comboFor(LivingEntity attacker) {
        // Created on first swing. The periodic sweep in tick drops it once the entity is gone.
        return combos.computeIfAbsent(attacker.m_19879_(), id -> new ComboState());
    }

    /**
     * Nudge the attacker toward its aim (or along its facing) with a small knockback
     * impulse, so the body moves with the swing.
     */
    private static void lunge(LivingEntity attacker, @Nullable LivingEntity aim) {
        double dx, dz;
        if (aim != null) {
            dx = aim.m_20185_() - attacker.m_20185_();
            dz = aim.m_20189_() - attacker.m_20189_();
            double len = Math.sqrt(dx * dx + dz * dz);
            // Attacker and aim on the same spot give no direction, so the lunge is skipped rather
            // than dividing by near zero.
            if (len < 1.0E-4) return;
            dx /= len;
            dz /= len;
        } else {
            // Nothing to aim at: step along the facing.
            float rad = attacker.m_146908_() * 3.1415927f / 180f;
            dx = -Mth.m_14031_(rad);
            // Unit vector along the facing: (-sin, cos).
            dz = Mth.m_14089_(rad);
        }

        // Knockback pushes away from the given direction, so pass it negated.
        attacker.m_147240_(0.3f, -dx, -dz);
    }

    private static boolean canSwing(LivingEntity e) {
        return BodyRules.canSwing(e);
    }

    /** Advance every in-flight swing one tick. Call once per level tick. */
    public void tick(ServerLevel level) {
        Iterator<Map.Entry<Integer, ActiveSwing>> it = active.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, ActiveSwing> e = it.next();
            // A true return keeps the swing in flight. A false return ends it, and it is removed
            // below.
            if (e.getValue().advance(level)) continue;
            // Noted before removal, and only if the key still resolves to a living entity in this
            // level.
            if (SwingDebug.on() && level.m_6815_(e.getKey()) instanceof LivingEntity le)
                SwingDebug.note(le, e.getValue().debugSummary());
            // Removed through the iterator, so the map can shrink mid-loop.
            it.remove();
        }
        // Flushed once per tick, after every swing has recorded its segments.
        SwingDebug.flush(level);

        // Periodically drop combo state for entities no longer in the level.
        if (++ticksSincePurge >= 200) {
            // Runs once every 200 ticks.
            ticksSincePurge = 0;
            // Entity ids are looked up in this level only, matching the per-level registry.
            combos.keySet().removeIf(id -> !(level.m_6815_(id) instanceof LivingEntity));
        }
    }

    private int ticksSincePurge;
    private static final int PURGE_EVERY_TICKS = 200;
}
