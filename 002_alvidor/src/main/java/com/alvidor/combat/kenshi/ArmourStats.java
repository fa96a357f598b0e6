package com.alvidor.combat.kenshi;

import java.util.Locale;

/**
 * Armour stats from weight class, material and level.
 *
 * <p>Output channels:
 * <ul>
 *   <li><b>cut resist</b> — fraction of cut damage stopped, capped at 0.90.</li>
 *   <li><b>blunt resist</b> — fraction of blunt damage stopped, capped at 0.80.</li>
 *   <li><b>pierce</b> — flat amount taken off pierce damage.</li>
 *   <li><b>cut→stun</b> — fraction of cut damage that becomes stun, capped at 1.0.</li>
 * </ul>
 */
public final class ArmourStats {

    private ArmourStats() {}

    /** {cut, blunt} multipliers per weight class. */
    public enum Weight {
        /**
         * The weight factor scales only the material's cut and blunt values, never the bonuses or
         * pierce.
         */
        CLOTH(0.40f, 0.10f),
        LIGHT(0.80f, 0.70f),
        MEDIUM(0.90f, 0.90f),
        HEAVY(1.00f, 1.00f);

        final float cut, blunt;
        Weight(float cut, float blunt) { this.cut = cut; this.blunt = blunt; }
    }

    /** Per-material endpoints at level 0 and level 100. */
    public enum Material {
        // cut0 cut1 blunt0 blunt1 pierce0 pierce1
        CLOTH  (.00f, .10f, .00f, .30f,  0f,  0f),
        LEATHER(.00f, .55f, .00f, .40f,  0f, 35f),
        CHAIN  (.05f, .65f, .00f, .30f,  0f, 60f),
        PLATE  (.10f, .85f, .00f, .60f,  0f, 90f);

        final float cut0, cut1, blunt0, blunt1, pierce0, pierce1;
        Material(float c0, float c1, float b0, float b1, float p0, float p1) {
            cut0 = c0; cut1 = c1; blunt0 = b0; blunt1 = b1; pierce0 = p0; pierce1 = p1;
        }
    }

    /** Quality grade from item level: Prototype ≤10 … Masterwork 81+. */
    public enum Grade {
        /**
         * These levels are sample points inside each band, not the thresholds used by of();
         * Grade.of(5) is PROTOTYPE.
         */
        PROTOTYPE(5), SHODDY(15), STANDARD(30), HIGH(50), SPECIALIST(70), MASTERWORK(90);
        public final int level;
        Grade(int level) { this.level = level; }
        public static Grade of(int level) {
            // Bands are ≤10, 11–20, 21–40, 41–60, 61–80 and 81+. Negative levels count as
            // PROTOTYPE.
            if (level < 11) return PROTOTYPE;
            if (level <= 20) return SHODDY;
            if (level <= 40) return STANDARD;
            if (level <= 60) return HIGH;
            if (level <= 80) return SPECIALIST;
            return MASTERWORK;
        }
        public String key() { return "alvidor.grade." + name().toLowerCase(Locale.ROOT); }
    }

    public record Spec(Weight weight, Material material, int levelBonus, float cutBonus, float bluntBonus,
                       float pierceMult, float cutIntoStun) {}

    /** {cut, blunt, pierce, cutStun} at item level {@code absorb}. */
    public static float[] of(Spec s, int absorb) {
        // t is 0 at level 0 and 1 at level 100, with no clamp, so higher levels keep rising until
        // the caps. Pierce has no cap. Example: HEAVY PLATE at 50 with no bonuses gives t=0.5, cut
        // 0.475, blunt 0.30, pierce 45×pierceMult.
        float t = (absorb + s.levelBonus()) * 0.01f;
        Material m = s.material();
        // The bonus also scales with t, so it is worth nothing at level 0.
        float cut = clamp(lerp(t, m.cut0, m.cut1) * s.weight().cut + lerp(t, 0, s.cutBonus()), 0.90f);
        float blunt = clamp(lerp(t, m.blunt0, m.blunt1) * s.weight().blunt + lerp(t, 0, s.bluntBonus()), 0.80f);
        float pierce = lerp(t, m.pierce0, m.pierce1) * s.pierceMult();
        return new float[]{cut, blunt, pierce, clamp(s.cutIntoStun(), 1f)};
    }

    private static float lerp(float t, float a, float b) { return a + (b - a) * t; }
    /**
     * Also floors at 0, so negative bonuses cannot produce negative resist.
     */
    private static float clamp(float v, float max) { return Math.max(0f, Math.min(max, v)); }
}
