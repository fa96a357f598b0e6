package com.alvidor.item.crossbow;

import net.minecraft.util.Mth;

/**
 * Kenshi's crossbows. Each stat is given as a pair of endpoints and read at
 * the midpoint ({@link #STANDARD}).
 */
public enum KenshiCrossbow {

    /**
     * Columns: id; damage min0 max0 min1 max1; reload slow0 fast0 slow1 fast1; dev0 dev1;
     * perfectSkill; speed0 speed1; bleed; ammo. RANGER reads as damage 25–37.5, reload 4.25 s to
     * 2.5 s, spread 4 and speed 3.75.
     */
    JUNKBOW      ("junkbow",        10,20,  15,24,  4,3,  3,2,  12,6,  90,  350,450,  0.5f,  BoltKind.TOOTHPICK),
    TOOTHPICK    ("toothpick",      10,20,  15,25,  3,2,  3,1.25f, 11,6,  90,  350,450,  0.5f,  BoltKind.TOOTHPICK),
    RANGER       ("ranger",         20,30,  30,45,  4.5f,3,4,2,    5,3,   60,  400,500,  0.6f,  BoltKind.REGULAR),
    OLDWORLD_MK1 ("oldworld_bow_mk1",20,35,35,50,  4.5f,3.5f,4,2.5f, 4,2.5f,70,500,600,  1,    BoltKind.REGULAR),
    OLDWORLD_MK2 ("oldworld_bow_mk2",35,45,45,60,  8,4,   6.5f,2.2f, 4,2.2f,80,500,600,  1,    BoltKind.REGULAR),
    SPRING_BAT   ("spring_bat",     30,40,  50,80,  6,4.5f,8,3.5f,   8,4, 70,  500,600,  1,    BoltKind.HEAVY),
    EAGLES_CROSS ("eagles_cross",   50,70,  60,100, 10,5,  8,4,      2.5f,1.5f,80,700,800,  1,    BoltKind.LONG);

    /**
     * Every stat is read at this point, so changing it shifts all crossbows at once.
     */
    public static final float STANDARD = 0.5f;


    /** The held rig name for this crossbow. */
    public String rig() { return "xbow_" + id; }

    public final String id;

    /** Damage endpoints: min and max damage pairs. */
    private final float min0, max0, min1, max1;

    /**
     * Reload seconds: slow at crossbows skill 0, fast at 100, rising
     * linearly in between.
     */
    private final float reloadSlow0, reloadFast0, reloadSlow1, reloadFast1;

    /** Spread at precision skill 0; shrinks linearly to 0 at {@link #perfectSkill}. */
    private final float dev0, dev1;

    /** Precision skill at which the spread reaches zero. */
    public final int perfectSkill;

    /** Bolt speed endpoints; {@link #boltSpeed()} divides by 120. */
    private final float speed0, speed1;

    /** Bleed strength of this crossbow's shots. */
    public final float bleed;

    /** Which bolt this crossbow shoots. */
    public final BoltKind ammo;

    // ─── public readout helpers ─────────────────────────────────────────────
    //
    // q() is a lerp (a + t*(b-a)) at t = STANDARD.

    private static float q(float a, float b) {
        return Mth.m_14179_(STANDARD, a, b);
    }

    public float damageMin() { return q(min0, min1); }

    public float damageMax() { return q(max0, max1); }

    /**
     * Reload in ticks for the holder's crossbows skill: a lerp from the slow
     * time at skill 0 to the fast time at skill 100, never below 10 ticks.
     */
    public int reloadTicks(int crossbowSkill) {
        float slow = q(reloadSlow0, reloadSlow1);
        float fast = q(reloadFast0, reloadFast1);
        // Skill is held to 0–100, so skill above 100 gives no faster reload.
        float t = Mth.m_14036_(crossbowSkill / 100f, 0f, 1f);
        float seconds = Mth.m_14179_(t, slow, fast);
        // The floor is 10 ticks. RANGER at skill 50: 3.375 s → 67.5 → 68 ticks; skill 0 gives 85.
        return Math.max(10, Math.round(seconds * 20f));
    }

    /** Spread: {@code lerp(dev) * (1 - precision/perfectSkill)}, never negative. */
    public float deviation(int precisionSkill) {
        float base = q(dev0, dev1);
        // perfectSkill must stay positive. RANGER at precision 30: 4 × (1 − 30/60) = 2; from 60 up
        // the spread is 0.
        return base * Math.max(0f, 1f - (float) precisionSkill / perfectSkill);
    }

    /** Bolt speed: the interpolated speed divided by 120. */
    public float boltSpeed() {
        return q(speed0, speed1) / 120f;
    }

    /** AI attack range (blocks); grows with bolt speed above 3.15. */
    public double aiRange() {
        // 3.15 is the same shot speed fire() passes. RANGER: 16 + (3.75 − 3.15) × 8 = 20.8;
        // EAGLES_CROSS: 40.8.
        return 16.0 + Math.max(0f, boltSpeed() - 3.15f) * 8.0;
    }

    /**
     * The index is declaration order, so reordering constants changes what an index selects; out
     * of range gives RANGER.
     */
    public static KenshiCrossbow of(int i) {
        KenshiCrossbow[] v = values();
        return i >= 0 && i < v.length ? v[i] : RANGER;
    }

    /**
     * Argument order must match the table columns. The values are all floats and ints, so a
     * swapped pair still compiles and silently changes stats.
     */
    KenshiCrossbow(String id,
                   float min0, float max0, float min1, float max1,
                   float reloadSlow0, float reloadFast0,
                   float reloadSlow1, float reloadFast1,
                   float dev0, float dev1,
                   int perfectSkill,
                   float speed0, float speed1,
                   float bleed, BoltKind ammo) {
        this.id = id;
        this.min0 = min0; this.max0 = max0;
        this.min1 = min1; this.max1 = max1;
        this.reloadSlow0 = reloadSlow0; this.reloadFast0 = reloadFast0;
        this.reloadSlow1 = reloadSlow1; this.reloadFast1 = reloadFast1;
        this.dev0 = dev0; this.dev1 = dev1;
        this.perfectSkill = perfectSkill;
        this.speed0 = speed0; this.speed1 = speed1;
        this.bleed = bleed;
        this.ammo = ammo;
    }
}
