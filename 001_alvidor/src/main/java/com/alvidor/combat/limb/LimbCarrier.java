/*
 * Contract for entities with per-limb health, limb stats and a death hook.
 */
package com.alvidor.combat.limb;

public interface LimbCarrier {
    LimbHealthData getLimbHealth();
    void persistLimbHealth(LimbHealthData data);
    int limbToughness();
    int limbStrength();
    boolean canBloodRegen();
    void onLimbDeath();
}
