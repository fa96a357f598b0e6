/*
 * Defines the fixed set of turret kinds as enum constants, each carrying a string id, a geometry
 * model, a control mode, an ammo kind and its combat numbers. The skill methods turn a crew skill
 * into reload ticks and a spread cone from those numbers. byId turns a stored id string back into
 * a constant, and mannedTwin maps each auto variant to the manned constant that has the same model
 * and numbers.
 */
package com.alvidor.block.turret;

import net.minecraft.util.Mth;

/**
 * The turret placeables: each type names its geometry model, control mode, ammo and
 * combat stats. Auto types have a manned twin (see {@link #mannedTwin()}).
 */
public enum TurretType {

    /**
     * Arguments after ammo run in this order: range, reloadMaxS, reloadMinS, spread0Deg,
     * perfectSkill, shots, hitDamage, power and light. Each auto constant repeats its manned
     * twin's numbers exactly, so switching to the twin keeps the same stats.
     */
    HARPOON_AUTO("harpoon_autoturret", Model.HARPOON, Control.AUTO, Ammo.HARPOON,
            45, 4f,   2.0f, 3f, 80,  1,  12f,  -3, false),
    HARPOON     ("harpoon_turret",    Model.HARPOON, Control.MANNED, Ammo.HARPOON,
            45, 4f,   2.0f, 3f, 80,  1,  12f,  -3, false),
    HARPOON_MK2_AUTO("harpoon_autoturret_mk2", Model.MK2, Control.AUTO, Ammo.HARPOON,
            48, 4f,   2.0f, 3f, 60,  1,  13f,  -5, false),
    HARPOON_MK2 ("harpoon_turret_mk2", Model.MK2, Control.MANNED, Ammo.HARPOON,
            48, 4f,   2.0f, 3f, 60,  1,  13f,  -5, false),
    /**
     * Light variants match their base type except for light=true and a lower power (-9 against -5
     * here).
     */
    HARPOON_MK2_LIGHT("harpoon_turret_mk2_light", Model.MK2, Control.MANNED, Ammo.HARPOON,
            48, 4f, 2.0f, 3f, 60, 1, 13f, -9, true),
    DOUBLE_AUTO ("harpoon_autoturret_double", Model.DOUBLE, Control.AUTO, Ammo.HARPOON,
            38, 6f,   2.0f, 5f, 80,  2,  10f,  -5, false),
    DOUBLE      ("harpoon_turret_double",    Model.DOUBLE, Control.MANNED, Ammo.HARPOON,
            38, 6f,   2.0f, 5f, 80,  2,  10f,  -5, false),
    DOUBLE_LIGHT("harpoon_turret_double_light", Model.DOUBLE, Control.MANNED, Ammo.HARPOON,
            38, 6f, 2.0f, 5f, 80, 2, 10f, -9, true),
    MULTI_AUTO  ("harpoon_autoturret_multi", Model.MULTI, Control.AUTO, Ammo.HARPOON,
            32, 12f,  2.5f, 10f, 95, 6,  8f,  -10, false),
    MULTI       ("harpoon_turret_multi",    Model.MULTI, Control.MANNED, Ammo.HARPOON,
            32, 12f,  2.5f, 10f, 95, 6,  8f,  -10, false),
    CROSSBOW    ("mounted_crossbow",    Model.CROSSBOW, Control.MANNED, Ammo.BOLT,
            32, 8f,   2.0f, 5f, 70,  1,  9f,   0, false),
    CROSSBOW_MK2("mounted_crossbow_mk2", Model.CROSSBOW_MK2, Control.MANNED, Ammo.BOLT,
            45, 6f,   1.5f, 5f, 70,  1,  11f,  0, false),
    CROSSBOW_MK2_LIGHT("mounted_crossbow_mk2_light", Model.CROSSBOW_MK2, Control.MANNED, Ammo.BOLT,
            45, 6f, 1.5f, 5f, 70, 1, 11f, -4, true),
    /**
     * Training entries pass a fourteenth argument that becomes trainingCap (5, 10, 15). They share
     * range 16 and hitDamage 0, and reuse the crossbow and harpoon models.
     */
    TRAINING_1("training_turret", Model.CROSSBOW, Control.TRAINING, Ammo.BOLT,
            16, 8f, 2.0f, 5f, 70, 1, 0f, 0, false, 5),
    TRAINING_2("training_turret_2", Model.CROSSBOW_MK2, Control.TRAINING, Ammo.BOLT,
            16, 8f, 2.0f, 5f, 70, 1, 0f, 0, false, 10),
    TRAINING_3("training_turret_3", Model.HARPOON, Control.TRAINING, Ammo.HARPOON,
            16, 4f, 2.0f, 3f, 80, 1, 0f, -1, false, 15);

    /** Which fixed geometry kind this type mounts into. */
    public enum Model {
        /**
         * Types that name the same Model all return the same geometry instance from geometry().
         */
        HARPOON(HarpoonTurretGeometry.GEOMETRY),
        MK2(HarpoonMk2Geometry.GEOMETRY),
        DOUBLE(HarpoonDoubleGeometry.GEOMETRY),
        MULTI(HarpoonMultiGeometry.GEOMETRY),
        CROSSBOW(CrossbowGeometry.GEOMETRY),
        CROSSBOW_MK2(CrossbowMk2Geometry.GEOMETRY);

        public final TurretGeometry geometry;

        Model(TurretGeometry geometry) {
            this.geometry = geometry;
        }
    }

    /** AUTO = self-operating; MANNED = operated by a crew member; TRAINING = training turret. */
    public enum Control { AUTO, MANNED, TRAINING }
    public enum Ammo { HARPOON, BOLT }

    public static final int AUTO_SKILL = 20;
    public static final int VOLLEY_GAP = 5;

    public final String id;
    public final Model model;
    public final Control control;
    public final Ammo ammo;
    public final int range;
    /** Reload interpolates reloadMaxS (skill 0) -> reloadMinS (skill 100), in seconds. */
    public final float reloadMaxS;
    public final float reloadMinS;
    public final float spread0Deg;
    public final int perfectSkill;
    /** Shots per firing cycle. 1 for single mounts; the Multi fires 6. */
    public final int shots;
    public final float hitDamage;
    public final int power;
    /** A floor-mounted light variant. */
    public final boolean light;
    /** Training threshold of the training turrets; 0 for all other types. */
    public final int trainingCap;

    /**
     * This shorter constructor serves every non-training constant and fixes trainingCap at 0.
     */
    TurretType(String id, Model model, Control control, Ammo ammo, int range,
               float reloadMaxS, float reloadMinS, float spread0Deg,
               int perfectSkill, int shots, float hitDamage, int power, boolean light) {
        this(id, model, control, ammo, range, reloadMaxS, reloadMinS, spread0Deg,
                perfectSkill, shots, hitDamage, power, light, 0);
    }

    TurretType(String id, Model model, Control control, Ammo ammo, int range,
               float reloadMaxS, float reloadMinS, float spread0Deg,
               int perfectSkill, int shots, float hitDamage, int power, boolean light,
               int trainingCap) {
        this.id = id;
        this.model = model;
        this.control = control;
        this.ammo = ammo;
        this.range = range;
        this.reloadMaxS = reloadMaxS;
        this.reloadMinS = reloadMinS;
        this.spread0Deg = spread0Deg;
        this.perfectSkill = perfectSkill;
        this.shots = shots;
        this.hitDamage = hitDamage;
        this.power = power;
        this.light = light;
        this.trainingCap = trainingCap;
    }

    public TurretGeometry geometry() {
        return model.geometry;
    }

    /** False only for auto turrets. */
    public boolean manned() {
        // Returns true for both MANNED and TRAINING.
        return control != Control.AUTO;
    }

    /** The manned twin of an auto variant; identity otherwise. */
    public TurretType mannedTwin() {
        // Only the four auto constants are remapped. Manned, light and training types map to
        // themselves, so calling it twice gives the same result as calling it once.
        return switch (this) {
            case HARPOON_AUTO -> HARPOON;
            case HARPOON_MK2_AUTO -> HARPOON_MK2;
            case DOUBLE_AUTO -> DOUBLE;
            case MULTI_AUTO -> MULTI;
            default -> this;
        };
    }

    public boolean auto() {
        return control == Control.AUTO;
    }

    /** Reload time in ticks for a skill level (0..100, clamped). */
    public int reloadTicks(int skill) {
        // Float division keeps the fraction, so skill 50 gives 0.5. The 0 and 1 bounds keep
        // negative or above-100 skills inside the range.
        float t = Mth.m_14036_(skill / 100f, 0f, 1f);
        // The seconds value is multiplied by 20 ticks per second and rounded to the nearest int,
        // so HARPOON's 4 s and 2 s endpoints become 80 and 40 ticks.
        return Math.round(Mth.m_14179_(t, reloadMaxS, reloadMinS) * 20f);
    }

    /** Spread cone (deg) for a skill level: 0 at/above perfectSkill, spread0Deg at zero. */
    public float spreadDeg(int skill) {
        // The cast makes the division a float division, so it never truncates, and every constant
        // has a perfectSkill of at least 70, so the divisor is never zero. For HARPOON (spread0Deg
        // 3, perfectSkill 80), skill 40 gives a ratio of 0.5, which is inside the 0..1 bounds, and
        // a cone of 1.5 degrees.
        return spread0Deg * (1f - Mth.m_14036_(skill / (float) perfectSkill, 0f, 1f));
    }

    public static TurretType byId(String id) {
        // Linear scan that returns the first constant whose id matches. A null or unknown id
        // returns null, so callers must check for it.
        for (TurretType t : values()) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }
}
