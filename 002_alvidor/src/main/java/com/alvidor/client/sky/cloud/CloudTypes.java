package com.alvidor.client.sky.cloud;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Cloud presets. Each has a cover range, a storm range and 24 look values indexed by the constants
 * below.
 */
@OnlyIn(Dist.CLIENT)
public final class CloudTypes {
    /**
     * These index DEFAULT and every Type.look. LOOK is the slot count, equal to DEFAULT.length. A
     * new slot needs a DEFAULT entry and a larger LOOK.
     */
    public static final int BASE = 0;
    public static final int TOP = 1;
    public static final int DENSITY = 2;
    public static final int GROUP = 3;
    public static final int STRETCH = 4;
    public static final int BILLOW = 5;
    public static final int DETAIL = 6;
    public static final int KIND_MIN = 7;
    public static final int KIND_MAX = 8;
    public static final int SHARP = 9;
    public static final int EROSION = 10;
    public static final int LID = 11;
    public static final int SOFT = 12;
    public static final int BOIL = 13;
    public static final int WIND = 14;
    public static final int SHADE = 15;

    public static final int HIGH_COVER = 16;
    public static final int HIGH_ALT = 17;
    public static final int HIGH_OPACITY = 18;
    public static final int HIGH_CELLS = 19;
    public static final int HIGH_VEIL = 20;
    public static final int HIGH_GROUP = 21;
    public static final int HIGH_STRETCH = 22;
    public static final int HIGH_WIND = 23;

    public static final int LOOK = 24;

    private CloudTypes() {}

    /**
     * One value per slot in index order, so BASE is 620, TOP is 1850 and HIGH_WIND is 1.6.
     */
    private static final float[] DEFAULT = {
            620f, 1850f, 1.0f, 1.0f, 1.0f, 0.36f, 0.20f, 0.0f, 0.62f, 3.2f, 0.30f, 0.0f, 0.30f, 2.0f, 1.0f, 0.0f,
            0.0f, 5600f, 0.60f, 0.0f, 0.0f, 1.0f, 3.0f, 1.6f
    };

    public static final class Type {
        public final String id;
        public final float coverLo;
        public final float coverHi;
        public final float stormLo;
        public final float stormHi;
        public final float[] look;

        private Type(String id, float coverLo, float coverHi, float stormLo, float stormHi, float[] look) {
            this.id = id;
            this.coverLo = coverLo;
            this.coverHi = coverHi;
            this.stormLo = stormLo;
            this.stormHi = stormHi;
            this.look = look;
        }
    }

    // slots — пары (номер ячейки look, значение), которые ложатся поверх DEFAULT
    private static Type type(String id, float coverLo, float coverHi, float stormLo, float stormHi, float... slots) {
        // Cloned so each type owns its array and DEFAULT is never changed.
        float[] look = DEFAULT.clone();
        // The index is cast from float. A trailing unpaired value is ignored, and a repeated index
        // keeps its last value.
        for (int i = 0; i + 1 < slots.length; i += 2) look[(int) slots[i]] = slots[i + 1];
        return new Type(id, coverLo, coverHi, stormLo, stormHi, look);
    }

    /**
     * Slot numbers are the constants above: 16 HIGH_COVER, 18 HIGH_OPACITY, 22 HIGH_STRETCH. CLEAR
     * differs from DEFAULT in only these three.
     */
    public static final Type CLEAR = type("clear", 0.00f, 0.04f, 0.0f, 0.0f,
            16, 0.20f, 18, 0.40f, 22, 3.0f);
    public static final Type DUST_VEIL = type("dust_veil", 0.02f, 0.10f, 0.0f, 0.05f,
            16, 0.55f, 18, 0.32f, 20, 0.75f, 17, 4200f, 22, 3.5f, 21, 1.6f, 23, 1.2f);
    public static final Type CIRRUS = type("cirrus", 0.00f, 0.08f, 0.0f, 0.0f,
            16, 0.65f, 18, 0.85f, 22, 4.5f, 21, 1.2f, 23, 2.2f);

    public static final Type FAIR = type("fair", 0.28f, 0.42f, 0.0f, 0.0f,
            1, 1300f, 3, 0.45f, 5, 0.6f, 6, 0.30f, 8, 0.4f, 9, 4.2f, 12, 0.14f);
    /**
     * No slots, so its look equals DEFAULT.
     */
    public static final Type SCATTERED = type("scattered", 0.42f, 0.56f, 0.0f, 0.0f);
    public static final Type BROKEN = type("broken", 0.58f, 0.76f, 0.05f, 0.15f,
            0, 520f, 1, 1350f, 4, 1.8f, 6, 0.45f, 5, 0.5f, 8, 0.35f, 9, 2.6f,
            10, 0.62f, 14, 1.7f, 15, 0.15f, 12, 0.4f);
    public static final Type CONGESTUS = type("congestus", 0.45f, 0.60f, 0.10f, 0.25f,
            1, 3400f, 3, 1.6f, 5, 0.3f, 7, 0.45f, 8, 0.85f, 9, 3.4f);
    public static final Type ALTOCUMULUS = type("altocumulus", 0.50f, 0.68f, 0.0f, 0.0f,
            0, 2600f, 1, 3150f, 2, 0.7f, 3, 0.3f, 5, 0.9f, 6, 0.4f, 8, 0.2f,
            9, 5.0f, 12, 0.1f, 4, 1.4f, 16, 0.2f, 19, 1.0f);

    public static final Type STRATOCUMULUS = type("stratocumulus", 0.80f, 0.92f, 0.05f, 0.15f,
            1, 1400f, 3, 0.7f, 5, 0.45f, 8, 0.3f, 11, 0.5f, 15, 0.2f);
    public static final Type OVERCAST = type("overcast", 0.95f, 1.00f, 0.10f, 0.20f,
            0, 500f, 1, 1250f, 8, 0.2f, 9, 2.0f, 11, 1.0f, 12, 0.6f, 15, 0.3f,
            16, 0.5f, 20, 0.8f);
    public static final Type RAIN = type("rain", 0.95f, 1.00f, 0.45f, 0.60f,
            0, 380f, 1, 2100f, 7, 0.2f, 8, 0.5f, 10, 0.4f, 11, 1.0f, 15, 0.3f);
    public static final Type STORM = type("storm", 0.90f, 1.00f, 0.85f, 1.00f,
            0, 450f, 1, 5200f, 3, 1.8f, 5, 0.3f, 7, 0.65f, 8, 0.95f, 11, 0.4f,
            15, 0.3f, 14, 1.8f, 13, 5.0f);

    /**
     * DRY repeats types: CLEAR twice, DUST_VEIL and FAIR three times each. It has no BROKEN, RAIN
     * or STORM, while ALL lists each of the twelve once.
     */
    public static final Type[] DRY = {CLEAR, CLEAR, DUST_VEIL, DUST_VEIL, DUST_VEIL, CIRRUS, CIRRUS,
            FAIR, FAIR, FAIR, SCATTERED, SCATTERED, ALTOCUMULUS, CONGESTUS};
    public static final Type[] ALL = {CLEAR, DUST_VEIL, CIRRUS, FAIR, SCATTERED, ALTOCUMULUS, BROKEN,
            CONGESTUS, STRATOCUMULUS, OVERCAST, RAIN, STORM};
    /**
     * WET has no RAIN or STORM either.
     */
    public static final Type[] WET = {FAIR, SCATTERED, SCATTERED, BROKEN, BROKEN, STRATOCUMULUS, STRATOCUMULUS,
            OVERCAST, OVERCAST, CONGESTUS, CIRRUS, ALTOCUMULUS};
}
