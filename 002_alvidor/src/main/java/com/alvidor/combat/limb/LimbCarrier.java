package com.alvidor.combat.limb;

import net.minecraft.world.entity.LivingEntity;

/**
 * Contract for an entity that owns a {@link LimbHealthData}, read by the shared
 * medical tick ({@link LimbTick}).
 */
public interface LimbCarrier {
    LimbHealthData getLimbHealth();
    /**
     * LimbTick calls this only when the step reports changed data.
     */
    void persistLimbHealth(LimbHealthData limbs);

    /** Toughness passed to the limb simulation. */
    int limbToughness();

    /** Body strength used to derive max blood. */
    int limbStrength();

    /** Max blood override; <0 derives it from the race or {@link #limbStrength()}. */
    default float maxBloodOverride() { return -1f; }

    /** The backing entity for FirstAid queries, or null when there is none. */
    default net.minecraft.world.entity.LivingEntity limbEntity() { return null; }

    /** True while the backing entity sleeps (4× rest rate in the tick). */
    default boolean limbResting() {
        LivingEntity e = limbEntity();
        // With no backing entity the body never counts as resting.
        return e != null && e.m_5803_();
    }

    /** Whether blood may regenerate. */
    boolean canBloodRegen();

    /** Called by {@link LimbTick#tick} while {@link LimbHealthData#isDead()} is true. */
    void onLimbDeath();
}
