package com.alvidor.combat.limb;

/**
 * Server-tick hook for the per-limb model: ticks the segments, applies blood
 * loss (reduced by Toughness) or regeneration, and detects death.
 */
public final class LimbTick {

    private LimbTick() {}

    public static final float BLOOD_REGEN_PER_SEC = 1.0F;

    /**
     * Ticks a carrier (player or pawn) once per second; returns true when the
     * carrier has died.
     */
    public static boolean tick(LimbCarrier carrier) {
        // Runs once per second: bleed and regen amounts below are whole-second quantities, not
        // per-tick.
        LimbHealthData d = carrier.getLimbHealth();
        int toughness = carrier.limbToughness();
        boolean dirty = d.tickSecond(toughness);
        // Blood capacity tracks Strength continuously.
        float maxBlood = LimbHealthData.bloodForStrength(carrier.limbStrength());
        if (d.getMaxBlood() != maxBlood) {
            d.setMaxBlood(maxBlood);
            dirty = true;
        }
        float bleed = d.getTotalBleedRate();
        if (bleed > 0) {
            // Captured before the damage so the crossing check can compare the old and new blood
            // levels.
            float before = d.getBlood();
            // Toughness only scales the bleed. At Toughness 100 the carrier loses 55% of the
            // nominal rate, at 0 the full rate.
            d.damageBlood(bleed * (1 - bleedReduction(toughness)));
            d.checkBloodKoCrossing(before);
            dirty = true;
        } else if (d.getBlood() < d.getMaxBlood() && carrier.canBloodRegen()) {
            // Regeneration only while not bleeding and the carrier allows it.
            d.regenBlood(BLOOD_REGEN_PER_SEC);
            dirty = true;
        }
        // Saves only when the segments, cap or blood actually changed, and before the death check,
        // so the final state is stored.
        if (dirty) carrier.persistLimbHealth(d);
        if (d.isDead()) {
            carrier.onLimbDeath();
            return true;
        }
        return false;
    }

    /**
     * The fraction of bleeding shed at this Toughness: 0 at 0 Toughness (the
     * nominal rate), rising steeply at first and 45% at 100.
     */
    public static float bleedReduction(int toughness) {
        // Example: Toughness 50 gives 0.5^0.6 ≈ 0.66, so about 30% shed. Zero or negative
        // Toughness sheds nothing. Above 100 the reduction keeps rising past 45%.
        float f = toughness > 0
                ? (float) Math.pow(toughness / 100.0, 0.6F) : 0;
        return 0.45F * f;
    }
}
