package com.alvidor.entity.siege;

import com.alvidor.entity.projectile.CatapultAmmo;

/**
 * Siege engine tiers and their stats: reload cooldown, launch power, loft,
 * hull health, damage multiplier and a scale for seat and dismount offsets.
 */
public enum CatapultTier {
    //            delay  power loft   hp   damage scale
    LIGHT     (  60,  2.094F, 0.35F,  130,  1.08F, 1.00F),
    /**
     * MEDIUM trades loft for almost twice LIGHT's power: 4.092 against 2.094.
     */
    MEDIUM    (  70, 4.092F, 0.05F,    170,  1.30F, 1.18F),
    HEAVY     ( 160,  2.209F, 0.35F,  260,  1.51F, 1.45F),
    /** Battering ram: takes no ammo. */
    RAM       (   0,  0F,     0F,        240,  0F, 1.20F);

    /** Divisor applied to melee damage against an engine's hull. */
    public static final float MELEE_RESIST = 1.5f;

    /**
     * Example: LIGHT self-launch is 2.094 * 2.2 = 4.6068. RAM's is 0.
     */
    private static final float SELF_LAUNCH_MULT = 2.2f;
    /**
     * Health is declared as an int in the table and widened to float here.
     */
    public final int cooldownTicks;
    public final float launchPower;
    public final float loft;
    public final float maxHealth;
    public final float damageMultiplier;
    public final float seatScale;

    CatapultTier(int cooldownTicks, float launchPower, float loft, float maxHealth, float damageMultiplier, float seatScale) {
        this.cooldownTicks = cooldownTicks;
        this.launchPower = launchPower;
        this.loft = loft;
        this.maxHealth = maxHealth;
        this.damageMultiplier = damageMultiplier;
        this.seatScale = seatScale;
    }

    /** Block damage multiplier: the heavy engine hits blocks harder. */
    public float blockDamageMultiplier() {
        // Only HEAVY gets a different block multiplier. Every other tier, RAM included, returns 1.
        return this == HEAVY ? 2.5f : 1f;
    }

    /** Self-launch scales with the engine's launch power. */
    public float selfLaunchPower() {
        return launchPower * SELF_LAUNCH_MULT;
    }

    /** The ammo this engine throws by default. */
    public CatapultAmmo defaultAmmo() {
        return switch (this) {
            case MEDIUM -> CatapultAmmo.BOLT;
            case HEAVY -> CatapultAmmo.SHRAPNEL;
            // RAM still reports STONE here, but accepts() rejects it for RAM.
            case RAM, LIGHT -> CatapultAmmo.STONE;
        };
    }

    /**
     * Whether this engine can throw {@code t}. SHARD is no engine's shot, and the ram takes nothing.
     */
    public boolean accepts(CatapultAmmo t) {
        // A null ammo type is rejected rather than thrown on.
        if (t == null || t == CatapultAmmo.SHARD || this == RAM) return false;
        if (this == MEDIUM) return t == CatapultAmmo.BOLT;          // the medium engine throws bolts only
        // Beyond its own default, a tier takes any ammo except BOLT, STONE and SHRAPNEL. So LIGHT
        // takes STONE but not SHRAPNEL, and HEAVY takes SHRAPNEL but not STONE.
        return t != CatapultAmmo.BOLT                               // bolts are the medium engine's shot alone
                && (t == defaultAmmo()
                || (t != CatapultAmmo.STONE && t != CatapultAmmo.SHRAPNEL));
    }

}
