package com.alvidor.combat.kenshi;

import java.util.List;

/**
 * The Kenshi combat damage model. Pure math — no MC types, so it's unit-testable.
 */
public final class Kenshi {

    /** Global multiplier on Kenshi damage. */
    public static final float DAMAGE_MULT = 0.65f;

    /* ------------------- blunt damage (lerp endpoints) ---------------------- */
    public static final float BLUNT_1  = 13f;
    public static final float BLUNT_99 = 52f;
    /* ------------------- cut damage (lerp endpoints) ------------------------ */
    public static final float CUT_1  = 13f;
    public static final float CUT_99 = 52f;

    /* ------------------- bleeding ------------------------------------------- */
    public static final float IMMEDIATE_BLOOD_LOSS = 0.2f;
    public static final float BLEED_RATE          = 0.001f;
    public static final float CLOT_RATE           = 0.00085f;
    public static final float BLEED_TOTAL_MULT = 1.2f;
    public static final float STUMP_BLEED         = 0.002f;  // missing-part drain
    public static final float RESIST_MIN = -0.65f;          // damage resist at toughness 0
    public static final float RESIST_MAX =  0.65f;          // and at toughness 100
    public static final float KO_POINT_MIN = 10f;
    public static final float KO_POINT_MAX = 85f;
    public static final float DEGEN_1  = 1.7f;              // wound degenerate mult at toughness 0
    public static final float DEGEN_99 = 0.03f;             // and at toughness 100

    /* ------------------- KO length ------------------------------------------ */
    public static final float KO_MULT_1  = 3.0f;            // toughness 0
    public static final float KO_MULT_99 = 0.75f;           // toughness 100
    public static final float KO_TIME_BASE = 20f;
    public static final float KO_HARD_CAP  = 120f;
    public static final float KO_TIME_SCALE = 0.5f;

    /* ------------------- wound upkeep --------------------------------------- */
    public static final float BODYPART_DEGEN_RATE = 1.5f;

    /* ------------------- recovery ------------------------------------------- */
    public static final float HEAL_RATE_MULT = 0.25f;
    public static final float STUN_RECOVERY_RATE = 1.0f;
    public static final float BLOOD_RECOVERY = 0.04f;
    public static final float RESTING_HEAL_MULT = 4f;
    public static final float TICK_FACTOR = 0.05f;
    public static final float BLOOD_KO_AGAIN = -25f;
    public static final float BLOOD_KO_RESET = 25f;

    /* ------------------- damage routing ------------------------------------- */
    public static final float UNARMED_DAMAGE_MULT         = 0.8f;
    public static final float ORGAN_DAMAGE                = 0f;

    /* ------------------- armour soak ---------------------------------------- */
    /** Soak per point of the harder resist; at least {@link #SOAK_FLOOR} of the raw hit passes. */
    public static final float SOAK = 20f;
    public static final float SOAK_FLOOR = 0.15f;
    public static final float MECHANICAL_HEAL_MULT = 250.0f;
    /** Condition wear per point of damage. */
    public static final float WEAR_PER_DAMAGE = 0.04f;

    /* ------------------- helpers ---------------------------------------------- */

    private Kenshi() {}

    public static float lerp(float t, float a, float b) { return a + (b - a) * t; }
    /** {@code (skillVal/100)} clamped to [0,1]. */
    static float level(int skill) { return Math.max(0f, Math.min(1f, skill * 0.01f)); }

    /** Resist in [−0.65,+0.65]: −0.65 at toughness 0, 0 at 50, +0.65 at 100. */
    public static float damageResist(int toughness) { return lerp(level(toughness), RESIST_MIN, RESIST_MAX); }
    /** KO point (negative): high toughness KOs much deeper (−10 → −85). */
    public static float koPoint(int toughness) { return -lerp(level(toughness), KO_POINT_MIN, KO_POINT_MAX); }
    /** wound degenerate mult 1.7→0.03 by toughness. */
    public static float degenMult(int toughness) { return lerp(level(toughness), DEGEN_1, DEGEN_99); }
    /** KO-length multiplier 3.0 (toughness 0) → 0.75 (toughness 100). */
    public static float koTimeMult(int toughness) { return lerp(level(toughness), KO_MULT_1, KO_MULT_99); }
    /** Weapon quality → damage multiplier (cut 0.3 → 2.0, blunt 0 → 2.0). */
    public static float cutQuality(float q) { return lerp(q, 0.3f, 2.0f); }
    public static float bluntQuality(float q) { return lerp(q, 0.0f, 2.0f); }

    /**
     * Blunt strike damage. {@code bluntMult} = the weapon's blunt modifier; 0 if it is ≤ 0.
     * The lerp argument is not clamped.
     */
    public static float bluntDamage(int weaponSkill, int strength, float bluntMult) {
        // A non-positive modifier returns 0 before the lerp, so the negative scaling below never
        // applies.
        if (bluntMult <= 0f) return 0f;
        // Example: skill 50, strength 50, mult 1 gives t=0.5 and 13+39×0.5 = 32.5. A mult above 1
        // can push t past 1, and the damage past 52.
        float t = (weaponSkill * 0.5f + strength * 1.5f) * bluntMult / 200f;
        return lerp(t, BLUNT_1 * bluntMult, BLUNT_99);
    }

    /**
     * Cut strike damage. {@code cutMult} = the cut modifier; {@code minCutMult} = the cut
     * floor modifier. 0 if both are ≤ 0. The lerp argument is not clamped.
     */
    public static float cutDamage(int weaponSkill, int dexterity, float cutMult, float minCutMult) {
        if (cutMult <= 0f && minCutMult <= 0f) return 0f;
        // Example: skill 50, dex 50, cutMult 1, minCutMult 1 gives 32.5. With cutMult 0 and
        // minCutMult 1, t is 0 and the result is 13.
        float t = (weaponSkill + dexterity) * cutMult / 200f;
        // clamped at 0 — a negative cut must never count as damage.
        return Math.max(0f, lerp(t, CUT_1 * minCutMult, CUT_99));
    }

    /**
     * Unarmed strike damage as {cut, blunt}. The blunt share falls from 1 to 0.4 with
     * martial arts, and the total floors at 1.
     */
    public static float[] unarmed(int martialArts, int toughness, int strength) {
        float ma = level(martialArts);
        // Example: martial arts 50, toughness 50, strength 50 gives 0.625×100 = 62.5. The blunt
        // share is 0.7, giving cut 18.75 and blunt 43.75.
        float base = lerp(ma, 0.25f, 1.0f) * (toughness * 0.8f + strength + 10f);
        base = Math.max(1f, base);
        float bluntFrac = lerp(ma, 1.0f, 0.4f);
        return new float[]{base * (1f - bluntFrac), base * bluntFrac};
    }

    /**
     * Fist self-injury {cut, blunt} from hitting a hard target; falls from 2 to 0 as
     * toughness and martial arts rise.
     */
    public static float[] fistInjuryHard(int toughness, int martialArts) {
        // Toughness 50 with martial arts 50 gives k 0.5, so the injury is {1, 1}.
        float ma = Math.max(0f, Math.min(1f, (toughness + martialArts) * 0.01f * 0.5f));
        float k = lerp(ma, 1.0f, 0.0f);
        return new float[]{2f * k, 2f * k};
    }

    /* ------------------- armour: composition + mitigation -------------------------------- */

    /**
     * Combines worn pieces, each {cut, blunt, pierce, cutIntoStun}. Cut and blunt resist
     * stack on what still gets through, pierce adds up, and each piece's cut-into-stun is
     * weighted by the cut share it still faces.
     */
    public static float[] combineArmour(List<float[]> pieces) {
        float c = 0f, b = 0f, p = 0f, s = 0f;
        for (float[] a : pieces) {
            // The stun share must use free before c grows on the next line. Two pieces with 0.5
            // cut each combine to 0.75, not 1.0.
            float free = 1f - c;
            s += a[0] * a[3] * free;
            c += a[0] * free;
            b += (1f - b) * a[1];
            // Pierce is simply summed, with no cap.
            p += a[2];
        }
        return new float[]{c, b, p, s};
    }

    /** Cap on cut/blunt resist after armour penetration. */
    public static final float ARMOUR_RESIST_CAP = 0.9f;

    /**
     * {@code dmg} = {cut, blunt, pierce, stun}, reduced in place.
     * {@code armour} = {cut, blunt, pierce, cutIntoStun}. Applies armour penetration,
     * soak, per-channel resists and finally the toughness resist.
     */
    public static void mitigate(float[] dmg, float[] armour, float armourPen, int toughness) {
        float c = armour[0], b = armour[1], p = armour[2], s = armour[3];
        // Penetration scales each resist down by its own size: pen 0.3 on cut 0.5 gives 0.35. The
        // 0.9 cap applies only when pen is non-zero, and a negative pen raises resist.
        if (armourPen != 0) {
            c = Math.min(ARMOUR_RESIST_CAP, c - armourPen * c);
            b = Math.min(ARMOUR_RESIST_CAP, b - armourPen * b);
            p = Math.max(0f, p - armourPen * p);
        }
        float cut = dmg[0], blunt = dmg[1], pierce = dmg[2];
        // (1) soak on the cut+blunt raw by the harder resist, at least SOAK_FLOOR passes.
        float hard = Math.max(c, b);
        float raw = cut + blunt;
        if (hard > 0f && raw > 0f) {
            // Raw 40 at hard 0.5 gives 40−10 = 30, so k is 0.75. Raw 10 at hard 0.5 would reach 0,
            // so the floor of 1.5 applies and k is 0.15.
            float k = Math.max(raw * SOAK_FLOOR, raw - SOAK * hard) / raw;
            cut *= k; blunt *= k;
        }
        // (2) cut becomes stun, then cut and blunt resists apply.
        float stun = cut * s + dmg[3];
        cut -= cut * c;
        blunt -= blunt * b;
        // (3) pierce: flat reduction; the stopped part adds stun.
        float pierceLeft = Math.max(0f, pierce - p);
        // Only the pierce that was actually stopped adds stun, scaled by cutIntoStun.
        stun += (pierce - pierceLeft) * s;
        // (4) toughness resist on everything that made it through.
        float r = damageResist(toughness);
        dmg[0] = Math.max(0f, cut - cut * r);
        dmg[1] = Math.max(0f, blunt - blunt * r);
        dmg[2] = Math.max(0f, pierceLeft - pierceLeft * r);
        dmg[3] = Math.max(0f, stun - stun * r);
    }

    /** KO multiplier per body part: head 2, vital 1, other 0.5. */
    public static float partKoMult(boolean head, boolean vital) {
        // Head takes precedence when both flags are set.
        return head ? 2.0f : (vital ? 1.0f : 0.5f);
    }
}
