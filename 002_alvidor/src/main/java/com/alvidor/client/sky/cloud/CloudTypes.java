/*
 * Declares a table of named cloud types, each holding a coverage range, a storm range and a
 * 24-float look array addressed by the slot constants. type() builds every type by copying DEFAULT
 * and overriding only the slots it lists. The DRY, WET and ALL arrays group the types, and entries
 * may repeat within an array.
 */
package com.alvidor.client.sky.cloud;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class CloudTypes {
    /**
     * Slot indices into Type.look, each naming one position in DEFAULT and in every type's copy.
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

    /**
     * Slots 16 to 23 carry the HIGH_ prefix; CLEAR, DUST_VEIL and CIRRUS override only these.
     */
    public static final int HIGH_COVER = 16;
    public static final int HIGH_ALT = 17;
    public static final int HIGH_OPACITY = 18;
    public static final int HIGH_CELLS = 19;
    public static final int HIGH_VEIL = 20;
    public static final int HIGH_GROUP = 21;
    public static final int HIGH_STRETCH = 22;
    public static final int HIGH_WIND = 23;

    /**
     * Equals DEFAULT's length, one past the last slot.
     */
    public static final int LOOK = 24;

    private CloudTypes() {}

    /**
     * Starting values in slot order, such as BASE 620, TOP 1850 and HIGH_ALT 5600.
     */
    private static final float[] DEFAULT = {
            620f, 1850f, 1.0f, 1.0f, 1.0f, 0.36f, 0.20f, 0.0f, 0.62f, 3.2f, 0.30f, 0.0f, 0.30f, 2.0f, 1.0f, 0.0f,
            0.0f, 5600f, 0.60f, 0.0f, 0.0f, 1.0f, 3.0f, 1.6f
    };

    /**
     * For every type declared here, coverLo is no greater than coverHi and stormLo no greater than
     * stormHi.
     */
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
        // Cloned so that one type's overrides never reach DEFAULT or another type.
        float[] look = DEFAULT.clone();
        // Slot numbers arrive as floats through the varargs and are cast back, and the i + 1 bound
        // skips an unpaired trailing value. FAIR passes TOP, 1300f, so its look[1] becomes 1300
        // while look[0] keeps 620.
        for (int i = 0; i + 1 < slots.length; i += 2) look[(int) slots[i]] = slots[i + 1];
        return new Type(id, coverLo, coverHi, stormLo, stormHi, look);
    }

    public static final Type CLEAR = type("clear", 0.00f, 0.04f, 0.0f, 0.0f,
            HIGH_COVER, 0.20f, HIGH_OPACITY, 0.40f, HIGH_STRETCH, 3.0f);
    public static final Type DUST_VEIL = type("dust_veil", 0.02f, 0.10f, 0.0f, 0.05f,
            HIGH_COVER, 0.55f, HIGH_OPACITY, 0.32f, HIGH_VEIL, 0.75f, HIGH_ALT, 4200f,
            HIGH_STRETCH, 3.5f, HIGH_GROUP, 1.6f, HIGH_WIND, 1.2f);
    public static final Type CIRRUS = type("cirrus", 0.00f, 0.08f, 0.0f, 0.0f,
            HIGH_COVER, 0.65f, HIGH_OPACITY, 0.85f, HIGH_STRETCH, 4.5f, HIGH_GROUP, 1.2f, HIGH_WIND, 2.2f);

    public static final Type FAIR = type("fair", 0.28f, 0.42f, 0.0f, 0.0f,
            TOP, 1300f, GROUP, 0.45f, BILLOW, 0.6f, DETAIL, 0.30f, KIND_MAX, 0.4f, SHARP, 4.2f, SOFT, 0.14f);
    /**
     * With no overrides, SCATTERED's look holds exactly DEFAULT's values.
     */
    public static final Type SCATTERED = type("scattered", 0.42f, 0.56f, 0.0f, 0.0f);
    public static final Type BROKEN = type("broken", 0.58f, 0.76f, 0.05f, 0.15f,
            BASE, 520f, TOP, 1350f, STRETCH, 1.8f, DETAIL, 0.45f, BILLOW, 0.5f, KIND_MAX, 0.35f, SHARP, 2.6f,
            EROSION, 0.62f, WIND, 1.7f, SHADE, 0.15f, SOFT, 0.4f);
    public static final Type CONGESTUS = type("congestus", 0.45f, 0.60f, 0.10f, 0.25f,
            TOP, 3400f, GROUP, 1.6f, BILLOW, 0.3f, KIND_MIN, 0.45f, KIND_MAX, 0.85f, SHARP, 3.4f);
    public static final Type ALTOCUMULUS = type("altocumulus", 0.50f, 0.68f, 0.0f, 0.0f,
            BASE, 2600f, TOP, 3150f, DENSITY, 0.7f, GROUP, 0.3f, BILLOW, 0.9f, DETAIL, 0.4f, KIND_MAX, 0.2f,
            SHARP, 5.0f, SOFT, 0.1f, STRETCH, 1.4f, HIGH_COVER, 0.2f, HIGH_CELLS, 1.0f);

    public static final Type STRATOCUMULUS = type("stratocumulus", 0.80f, 0.92f, 0.05f, 0.15f,
            TOP, 1400f, GROUP, 0.7f, BILLOW, 0.45f, KIND_MAX, 0.3f, LID, 0.5f, SHADE, 0.2f);
    public static final Type OVERCAST = type("overcast", 0.95f, 1.00f, 0.10f, 0.20f,
            BASE, 500f, TOP, 1250f, KIND_MAX, 0.2f, SHARP, 2.0f, LID, 1.0f, SOFT, 0.6f, SHADE, 0.3f,
            HIGH_COVER, 0.5f, HIGH_VEIL, 0.8f);
    public static final Type RAIN = type("rain", 0.95f, 1.00f, 0.45f, 0.60f,
            BASE, 380f, TOP, 2100f, KIND_MIN, 0.2f, KIND_MAX, 0.5f, EROSION, 0.4f, LID, 1.0f, SHADE, 0.3f);
    public static final Type STORM = type("storm", 0.90f, 1.00f, 0.85f, 1.00f,
            BASE, 450f, TOP, 5200f, GROUP, 1.8f, BILLOW, 0.3f, KIND_MIN, 0.65f, KIND_MAX, 0.95f, LID, 0.4f,
            SHADE, 0.3f, WIND, 1.8f, BOIL, 5.0f);

    /**
     * Entries repeat, so counts differ: of 14 entries CLEAR takes 2, while DUST_VEIL and FAIR take
     * 3 each. No type here has a stormHi above 0.25.
     */
    public static final Type[] DRY = {CLEAR, CLEAR, DUST_VEIL, DUST_VEIL, DUST_VEIL, CIRRUS, CIRRUS,
            FAIR, FAIR, FAIR, SCATTERED, SCATTERED, ALTOCUMULUS, CONGESTUS};
    /**
     * Each of the twelve declared types appears exactly once.
     */
    public static final Type[] ALL = {CLEAR, DUST_VEIL, CIRRUS, FAIR, SCATTERED, ALTOCUMULUS, BROKEN,
            CONGESTUS, STRATOCUMULUS, OVERCAST, RAIN, STORM};
    /**
     * 12 entries: SCATTERED, BROKEN, STRATOCUMULUS and OVERCAST appear twice each, and CLEAR,
     * DUST_VEIL, RAIN and STORM not at all.
     */
    public static final Type[] WET = {FAIR, SCATTERED, SCATTERED, BROKEN, BROKEN, STRATOCUMULUS, STRATOCUMULUS,
            OVERCAST, OVERCAST, CONGESTUS, CIRRUS, ALTOCUMULUS};
}
