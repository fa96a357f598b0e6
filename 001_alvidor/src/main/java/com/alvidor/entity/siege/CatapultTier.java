package com.alvidor.entity.siege;

/**
 * Catapult variants and their stats.
 */
public enum CatapultTier {
    //             cooldown  launchPower loft  maxHealth dmgMult seatScale
    LIGHT (60,  2.094f, 0.35f,  130f, 1.08f, 1.0f),
    /**
     * MEDIUM throws fastest and flattest: it has the highest launchPower with almost no loft.
     */
    MEDIUM(70,  4.092f, 0.05f,  170f, 1.30f, 1.18f),
    HEAVY (160, 2.209f, 0.35f,  260f, 1.51f, 1.45f),
    /**
     * Zero power gives a selfLaunchPower of 0. Zero cooldown leaves only the 1-tick wind-up
     * between commands.
     */
    RAM   (0,   0f,     0f,     240f, 0f,    1.20f); // no throwing arm

    /** Divisor applied to melee damage against a catapult. */
    public static final float MELEE_RESIST = 1.5f;

    /** Multiplier on launchPower when a gunner launches themselves. */
    private static final float SELF_LAUNCH_MULT = 2.2f;

    public final int cooldownTicks;
    /** Projectile launch speed. */
    public final float launchPower;
    /**
     * Added to the look's y before launch. A level aim with 0.35 leaves about 19° upward.
     */
    public final float loft;
    public final float maxHealth;
    /** Damage multiplier applied to this tier's projectiles. */
    public final float damageMultiplier;
    /** Scales the gunner's seat and dismount offsets. */
    public final float seatScale;

    CatapultTier(int cooldownTicks, float launchPower, float loft, float maxHealth, float damageMultiplier, float seatScale) {
        this.cooldownTicks = cooldownTicks;
        this.launchPower = launchPower;
        this.loft = loft;
        this.maxHealth = maxHealth;
        this.damageMultiplier = damageMultiplier;
        this.seatScale = seatScale;
    }

    /** Launch speed when the gunner launches themselves. */
    public float selfLaunchPower() { return launchPower * SELF_LAUNCH_MULT; }
}
