package com.alvidor.combat.limb;

import com.alvidor.skills.KenshiSkill;

/** Prosthetic arm/leg series. Each series holds quality-graded stat ranges in {@link Stats} records,
 *  one per side (most series use the same block for both sides). */
public enum ProstheticSeries {
    /**
     * The st() arguments are lo/hi pairs for hp, athletics, stealth, strength, dexterity, ranged,
     * thievery, unarmed, swimming and value, then weight and craft hours.
     */
    ECONOMY(st(35,100, 1,1,1,1, .66f,1, .66f,.8f, .6f,.9f, 0,.5f, 0f,0f, .75f,.75f, 500,3500, 4f,10f),
            Look.ECONOMY, true, false, false, 0),
    /**
     * Every range is flat: multipliers 1, unarmed 0, swimming 0.75, which divides to 1.0. It acts
     * like a natural limb, which is why of() falls back to it.
     */
    SKELETON(st(100,100, 1,1,1,1, 1,1, 1,1, 1,1, 1,1, 0f,0f, .75f,.75f, 0,0, 0f,0f),
            Look.ROBOT, true, false, false, 0),
    /** Leg-only; left and right differ in the stealth range. */
    SKELETON_LEG(st(50,175, .4f,1.1f, .1f,.6f, 1,1, 1,1, 1,1, 1,1, 0f,0f, .75f,.75f, 2500,20000, 15f,20f),
                 st(50,175, .4f,1.1f, .1f,.7f, 1,1, 1,1, 1,1, 1,1, 0f,0f, .75f,.75f, 2500,20000, 15f,20f),
                 Look.TOUGH, false,true, false, 0),
    KLR_ARM(st(100,250, 1,1,1,1, .75f,1.1f, .75f,1.1f, .75f,1.0f, .2f,.95f, 0f,5f, .75f,.75f, 5000,35000, 12f,25f),
            Look.TOUGH, true, false, false, 0),
    /**
     * Swimming 0.5 divides by 0.75 to about 0.667x, so these legs swim slower than natural ones.
     */
    KLR_LEG(st(100,300, .40f,1.0f,.1f,.5f, 1,1, 1,1, 1,1, 1,1, 0f,0f, .5f,.5f, 3000,30000, 25f,25f),
            Look.TOUGH, false, true, false, 0),
    /** Arms; needs an AI core. */
    INDUSTRIAL(st(70,200, 1,1,1,1, 1,1.25f, .6f,1f, .75f,1f, .5f,.9f, 0f,4f, .6f,.75f, 4000,28000, 14f,40f),
            Look.MUSCULAR, true, false, true, 0),
    /** Legs only; needs an AI core. */
    SCOUT(st(50,150, 1,1.4f, .25f,.95f, 1,1, 1,1, 1,1, 1,1, 0f,0f, .75f,1f, 4000,20000, 10f,40f),
            Look.ATHLETIC, false, true, true, 0),
    /** Legs only. */
    STEALTH(st(50,175, .7f,1.05f, .75f,1.25f, 1,1, 1,1, 1,1, 1,1, 0f,0f, .75f,.75f, 4000,20000, 15f,40f),
            Look.ROBOT, false, true, false, 0),
    /** Left arm only; needs an AI core. */
    STEADY(st(50,150, 1,1, 1,1, .75f,1, .75f,1.2f, .75f,1.25f, .75f,1, 0f,0f, .6f,.75f, 4000,28000, 10f,40f),
            Look.TOUGH, true, false, true, -1),
    /** Right arm only; needs an AI core. */
    THIEF(st(50,150, 1,1, 1,1, .75f,1, .75f,1.2f, .75f,1, .9f,1.25f, 0f,0f, .6f,.85f, 4000,28000, 10f,40f),
            Look.ROBOT, true, false, true, 1),
    /** Legs only. */
    ECONOMY_LEG(st(35,100, .1f,.9f, .1f,.9f, 1,1, 1,1, 1,1, 1,1, 0f,0f, .5f,.5f, 500,5000, 5f,10f),
            Look.ECONOMY, false, true, false, 0),
    /** Arms; left and right differ in value, weight and craft hours. */
    SKELETON_ARM(st(50,175, 1,1, 1,1, .75f,1, .75f,1.25f, .75f,1, .75f,.9f, 0f,4f, .6f,.75f, 3500,18000, 9f,20f),
                 st(50,175, 1,1, 1,1, .75f,1, .75f,1.25f, .75f,1, .75f,.9f, 0f,4f, .6f,.75f, 3500,20000, 10f,20f),
                 Look.ROBOT, true, false, false, 0);

    /** Default part quality. */
    public static final int DEFAULT_QUALITY = 50;
    public static final float STANDARD = 0.5F;
    /** Swimming value of a natural limb; swimming ranges are divided by this. */
    private static final float NATURAL_SWIM = 0.75F;

    /** A quality-interpolated lo–hi range. */
    public record Pair(float lo, float hi) {
        /**
         * Linear in q from 0 to 1. ECONOMY hp 35..100 at quality 50 gives 35 + 65 * 0.5 = 67.5.
         */
        public float at(float q) { return lo + (hi - lo) * q; }
    }

    /** One installed limb's full stat block: every quality-graded field is a lo–hi {@link Pair};
     *  the rest are flat. */
    public record Stats(Pair hp, Pair athletics, Pair stealth, Pair strength, Pair dexterity,
                        Pair ranged, Pair thievery, Pair unarmed, Pair swimming, Pair value,
                        float weightKg, float craftHours) {}

    private static Pair p(float lo, float hi) { return new Pair(lo, hi); }

    /** Builds a {@link Stats} block from lo/hi pairs in field order, then weight and craft hours. */
    private static Stats st(float hpLo, float hpHi, float athleticsLo, float athleticsHi,
                            float stealthLo, float stealthHi, float strengthLo, float strengthHi,
                            float dexterityLo, float dexterityHi, float rangedLo, float rangedHi,
                            float thieveryLo, float thieveryHi, float unarmedLo, float unarmedHi,
                            float swimmingLo, float swimmingHi, float valueLo, float valueHi,
                            float weightKg, float craftHours) {
        return new Stats(p(hpLo, hpHi), p(athleticsLo, athleticsHi), p(stealthLo, stealthHi),
                p(strengthLo, strengthHi), p(dexterityLo, dexterityHi), p(rangedLo, rangedHi),
                p(thieveryLo, thieveryHi), p(unarmedLo, unarmedHi), p(swimmingLo, swimmingHi),
                p(valueLo, valueHi), weightKg, craftHours);
    }

    public boolean needsAiCore() { return needsAiCore; }

    /** Visual style tag of a series. */
    public enum Look { ROBOT, TOUGH, ECONOMY, MUSCULAR, ATHLETIC }

    /** {@link #side} limits which side the item fits: -1 = left-only, +1 = right-only, 0 = either.
     *  Symmetric series hold the same Stats on both sides. */
    public final Look look;
    /**
     * A series with both arm and leg false fits no limb.
     */
    public final boolean arm, leg;
    /**
     * Only -1, 0 and +1 are tested by sign, so any negative or positive value acts as left- or
     * right-only.
     */
    public final int side;
    /**
     * Symmetric series hold the same Stats instance in both fields.
     */
    private final Stats left, right;
    /** Needs an AI core to build. */
    private final boolean needsAiCore;

    /**
     * Used by every series whose sides match; left and right share one block.
     */
    ProstheticSeries(Stats both, Look look, boolean arm, boolean leg, boolean needsAiCore, int side) {
        this(both, both, look, arm, leg, needsAiCore, side);
    }

    ProstheticSeries(Stats left, Stats right, Look look, boolean arm, boolean leg, boolean needsAiCore, int side) {
        this.left = left; this.right = right; this.look = look; this.arm = arm; this.leg = leg;
        this.needsAiCore = needsAiCore; this.side = side;
    }

    /** The {@link Stats} for a specific installed limb (right limbs use the right block, others the left). */
    public Stats stats(LimbType lt) { return (lt == LimbType.RIGHT_ARM || lt == LimbType.RIGHT_LEG) ? right : left; }
    /** The {@link Stats} the item uses: the right block for right-only series, else the left. */
    public Stats itemStats() { return side > 0 ? right : left; }

    /** Quality 0..100 → lerp factor 0..1. */
    private static float q01(int quality) { return Math.max(0, Math.min(100, quality)) / 100f; }

    /** True if this series is designed for the given limb (arm series→arms, leg series→legs). */
    public boolean fits(LimbType lt) {
        // Torso parts are neither arm nor leg, so no series ever fits them.
        if (!(lt.isArm() ? arm : (lt.isLeg() && leg))) return false;
        // Side lock: a left-only item won't fit a right limb, and vice versa (0 = either).
        if (side < 0) return lt == LimbType.LEFT_ARM || lt == LimbType.LEFT_LEG;
        // THIEF (side +1) fits only the right arm; STEADY (side -1) fits only the left.
        if (side > 0) return lt == LimbType.RIGHT_ARM || lt == LimbType.RIGHT_LEG;
        return true;
    }

    /** Per-limb effects at a part quality, by the specific limb. */
    public float maxHp(LimbType lt, int quality) { return stats(lt).hp().at(q01(quality)); }
    public float athletics(LimbType lt, int quality) { return stats(lt).athletics().at(q01(quality)); }
    /** Swim-speed multiplier relative to a natural limb. */
    public float swimming(LimbType lt, int quality) { return stats(lt).swimming().at(q01(quality)) / NATURAL_SWIM; }
    /** Unarmed bonus this limb adds. */
    public float unarmedBonus(LimbType lt, int quality) { return stats(lt).unarmed().at(q01(quality)); }
    /** Skill multiplier: each skill maps onto one of the stat ranges; unmapped skills are 1.0. */
    public float skill(KenshiSkill s, LimbType lt, int quality) {
        // Quality is clamped to 0..100 first, so 150 behaves as 100 and -5 as 0. Right limbs read
        // the right block.
        Stats t = stats(lt); float q = q01(quality);
        return switch (s) {
            // Several skills share one range. Skills not listed return 1.0 at any quality, so no
            // prosthetic changes them.
            case STRENGTH, LABOURING -> t.strength().at(q);
            case AGILITY -> t.dexterity().at(q);
            case CROSSBOWS, PRECISION_SHOOTING, TURRETS -> t.ranged().at(q);
            case THIEVERY, LOCKPICKING -> t.thievery().at(q);
            case STEALTH, ASSASSINATION -> t.stealth().at(q);
            default -> 1f;
        };
    }

    /** Item value at the given quality. */
    public float value(int quality) { return itemStats().value().at(q01(quality)); }

    /** Resolve a stored series ordinal, falling back to SKELETON when out of range. */
    public static ProstheticSeries of(int ordinal) {
        ProstheticSeries[] v = values();
        // Series are stored by ordinal, so reordering or inserting constants changes what saved
        // values resolve to.
        return (ordinal < 0 || ordinal >= v.length) ? SKELETON : v[ordinal];
    }
}
