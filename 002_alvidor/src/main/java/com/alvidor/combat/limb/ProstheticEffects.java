package com.alvidor.combat.limb;

import com.alvidor.skills.KenshiSkill;

/** Character-wide multipliers derived from the prosthetic limbs currently fitted. */
public final class ProstheticEffects {
    private ProstheticEffects() {}

    private static final LimbType[] LIMBS = {LimbType.RIGHT_ARM, LimbType.LEFT_ARM, LimbType.RIGHT_LEG, LimbType.LEFT_LEG};

    /** Average skill multiplier over the four limbs — a limb without a prosthetic counts 1.0x. */
    public static float skill(LimbHealthData l, KenshiSkill s) {
        // No limb data is neutral: every skill at 1.0x.
        if (l == null) return 1f;
        float sum = 0f;
        // A natural limb counts 1.0, so one prosthetic at 0.6 with three natural limbs gives (0.6
        // + 3) / 4 = 0.9.
        for (LimbType lt : LIMBS) sum += l.isProsthetic(lt) ? l.prostheticSeries(lt).skill(s, lt, l.prostheticQuality(lt)) : 1f;
        return sum / LIMBS.length;
    }

    /** Unarmed bonus averaged over the two arms; an arm without a prosthetic adds 0. */
    public static float unarmedBonus(LimbHealthData l) {
        if (l == null) return 0f;
        float sum = 0f;
        for (LimbType lt : new LimbType[]{LimbType.RIGHT_ARM, LimbType.LEFT_ARM})
            if (l.isProsthetic(lt)) sum += l.prostheticSeries(lt).unarmedBonus(lt, l.prostheticQuality(lt));
        // Always divides by 2, so a single prosthetic arm adding 4 yields 2.
        return sum / 2f;
    }

    /** Athletics multiplier: the average over all four limbs. A natural limb counts 1.0x. */
    public static float athletics(LimbHealthData l) {
        if (l == null) return 1f;
        float sum = 0f;
        // Same averaging as skill(): one limb at 1.2 and three natural gives 1.05.
        for (LimbType lt : LIMBS) sum += l.isProsthetic(lt) ? l.prostheticSeries(lt).athletics(lt, l.prostheticQuality(lt)) : 1f;
        return sum / LIMBS.length;
    }

    /** Swimming multiplier: the average over all four limbs. A natural limb counts 1.0x. */
    public static float swimming(LimbHealthData l) {
        if (l == null) return 1f;
        float sum = 0f;
        for (LimbType lt : LIMBS) sum += l.isProsthetic(lt) ? l.prostheticSeries(lt).swimming(lt, l.prostheticQuality(lt)) : 1f;
        return sum / LIMBS.length;
    }
}
