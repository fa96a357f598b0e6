package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.sapper.SapperClaims;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;

/**
 * Shared memory of a mob's enemy: where, when and which foe was last in sight,
 * stored in {@link KenshiMobBase#lastSeenEnemyPos}, {@code lastSeenEnemyTick}
 * and {@link KenshiMobBase#lastSeenEnemyId}.
 */
public final class HuntMemory {

    /** How long (in ticks) a sighting stays remembered. */
    public static final int HIDE_MEMORY_TICKS = 600;

    /**
     * Sightings are taken only on ticks whose count is a multiple of 5.
     */
    private static final int OBSERVE_EVERY = 5;

    private HuntMemory() {}

    /** Records a sighting of the current target when it is in line of sight.
     *  Rate-limited to every {@link #OBSERVE_EVERY} ticks to keep the LOS checks cheap. */
    public static void observe(KenshiMobBase mob) {
        // The mob's own tick count drives the rate, so mobs spread their checks across different
        // ticks.
        if ((mob.f_19797_ % OBSERVE_EVERY) != 0) return;
        LivingEntity t = mob.m_5448_();
        if (t == null || !t.m_6084_() || !mob.m_21574_().m_148306_(t)) return;
        saw(mob, t);
    }

    /** The write side, for a foe already in hand. */
    public static void saw(KenshiMobBase mob, LivingEntity t) {
        mob.lastSeenEnemyPos = t.m_20183_();
        mob.lastSeenEnemyTick = mob.f_19797_;
        // The id lets later checks refuse memory that belongs to a different foe.
        mob.lastSeenEnemyId = t.m_19879_();
    }

    /** True while the target is alive and either digging within 32 blocks, or was
     *  last seen by this mob within {@link #HIDE_MEMORY_TICKS}. */
    public static boolean remembers(KenshiMobBase mob, LivingEntity t) {
        if (t == null || !t.m_6084_()) return false;
        // A target that is digging nearby is always known.
        if (SapperClaims.anyDigging(
                t.m_20148_(), mob.m_9236_().m_46467_()) && mob.m_20280_(t) < 32.0 * 32.0) {
            return true;
        }
        // A sighting exactly 600 ticks old still counts; a missing position or a different foe id
        // always fails.
        return mob.lastSeenEnemyId == t.m_19879_()
                && mob.lastSeenEnemyPos != null
                && mob.f_19797_ - mob.lastSeenEnemyTick <= HIDE_MEMORY_TICKS;
    }

    /** The target's position if in sight, else the remembered position when it is
     *  the same enemy, else null. */
    @Nullable
    public static BlockPos believedPos(KenshiMobBase mob, LivingEntity t) {
        if (mob.m_21574_().m_148306_(t)) return t.m_20183_();
        // Out of sight and a different remembered foe gives null, not the stale position.
        return mob.lastSeenEnemyId == t.m_19879_() ? mob.lastSeenEnemyPos : null;
    }
}
