/*
 * Rolls every skill level for a freshly made NPC from a profile, a target level and the mob's race
 * skill table. apply draws one life factor per NPC from lifeFactor and then walks all skills, each
 * one drawing its own jitter. A skill's result is the profile weight times the level, plus half
 * the race value for combat skills only, scaled by the jitter and the life factor, rounded, and
 * clamped to 1..100. settlementLevel supplies a target level from a town flag and a tier.
 */
package com.alvidor.entity.npc;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.skills.KenshiSkill;

import java.util.Random;

public final class NpcComposition {

    private NpcComposition() {}

    /**
     * Selects the weight row in weights, and whether lifeFactor uses the narrow military range
     * (GUARD, LEADER, BANDIT) or the wider civilian rolls.
     */
    public enum Profile {
        GUARD,

        LEADER,

        TRADER,

        CITIZEN,

        WORKER,

        MEDIC,

        WANDERER,

        BANDIT
    }

    /**
     * Together with CROSSBOWS and PRECISION_SHOOTING, which isCombat checks separately, these make
     * up the combat set that gets the race bonus and the veteran multiplier.
     */
    private static final KenshiSkill[] COMBAT = {
            KenshiSkill.TOUGHNESS, KenshiSkill.STRENGTH,
            KenshiSkill.MELEE_ATTACK, KenshiSkill.MELEE_DEFENCE
    };

    /**
     * Returns a one-element array holding the multiplier on the target level: combat skills take
     * the first value, then the profile's own skill group, then a fallback; for TRADER,
     * MELEE_ATTACK gets 0.35, PERCEPTION 0.95 and STEALTH 0.40.
     */
    private static float[] weights(Profile p, KenshiSkill sk) {
        boolean combat = isCombat(sk);
        switch (p) {
            case LEADER:   return new float[]{ combat ? 1.15f : 0.75f };
            case GUARD:    return new float[]{ combat ? 1.00f : 0.45f };
            case BANDIT:
                return new float[]{ combat ? 0.85f : sneaky(sk) ? 1.00f : 0.40f };
            case TRADER:
                return new float[]{ combat ? 0.35f : trade(sk) ? 0.95f : 0.40f };
            case MEDIC:    return new float[]{ combat ? 0.40f
                    : (sk == KenshiSkill.FIELD_MEDIC || sk == KenshiSkill.ROBOTICS) ? 1.10f : 0.45f };
            case WORKER:   return new float[]{ combat ? 0.45f : labour(sk) ? 1.00f : 0.40f };
            case CITIZEN:  return new float[]{ combat ? 0.30f : labour(sk) ? 0.70f : 0.40f };
            case WANDERER: return new float[]{ combat ? 0.55f : rough(sk) ? 0.85f : 0.45f };
            // The switch has a case for every Profile constant, so this throw is reached only by a
            // constant that has no case.
            default:       throw new IncompatibleClassChangeError();
        }
    }

    private static boolean isCombat(KenshiSkill sk) {
        for (KenshiSkill c : COMBAT) if (c == sk) return true;
        return sk == KenshiSkill.CROSSBOWS || sk == KenshiSkill.PRECISION_SHOOTING;
    }
    private static boolean sneaky(KenshiSkill sk) {
        return sk == KenshiSkill.STEALTH || sk == KenshiSkill.THIEVERY
                || sk == KenshiSkill.LOCKPICKING || sk == KenshiSkill.ASSASSINATION;
    }
    private static boolean trade(KenshiSkill sk) {
        return sk == KenshiSkill.PERCEPTION || sk == KenshiSkill.LABOURING;
    }
    private static boolean labour(KenshiSkill sk) {
        return sk == KenshiSkill.LABOURING || sk == KenshiSkill.ATHLETICS;
    }
    private static boolean rough(KenshiSkill sk) {
        return sk == KenshiSkill.ATHLETICS || sk == KenshiSkill.PERCEPTION
                || sk == KenshiSkill.STEALTH || sk == KenshiSkill.FIELD_MEDIC;
    }

    /**
     * Example: a GUARD at level 20 with race STRENGTH 30 gets base 20*1.00 + 30*0.5 = 35, and with
     * jitter and life both near 1 that rounds to 35; its non-combat skills start from 20*0.45 = 9.
     */
    public static void apply(KenshiMobBase mob, FactionId faction, Profile profile,
                             int level, Random rng) {
        int[] race = mob.raceProfile().skillLevels();
        float life = lifeFactor(profile, rng);
        // Only the 1.80–2.20 roll can pass 1.4, because the military range tops out at 1.12 and
        // the common civilian range at 1.35, so about one civilian in ten becomes a veteran.
        boolean veteran = life > 1.4f;
        for (KenshiSkill sk : KenshiSkill.values()) {
            float w = weights(profile, sk)[0];
            float base = level * w + race[sk.ordinal()] * (isCombat(sk) ? 0.5f : 0.0f);
            float jitter = 0.85f + rng.nextFloat() * 0.30f;
            // A veteran keeps the factor 1.0 on non-combat skills, so the high life factor raises
            // only its combat skills.
            float personal = veteran && !isCombat(sk) ? 1.0f : life;
            int lvl = Math.round(base * jitter * personal);
            mob.setSkillLevel(sk, Math.max(1, Math.min(100, lvl)));
        }
    }

    /**
     * Military profiles get 0.92–1.12; for the rest, a roll of 0 gives 1.80–2.20, a roll of 1
     * gives 0.45–0.65, and any other roll gives 0.80–1.35.
     */
    private static float lifeFactor(Profile p, Random rng) {
        boolean military = p == Profile.GUARD || p == Profile.LEADER || p == Profile.BANDIT;
        if (military) return 0.92f + rng.nextFloat() * 0.20f;
        int roll = rng.nextInt(10);
        if (roll == 0) return 1.80f + rng.nextFloat() * 0.40f;
        if (roll == 1) return 0.45f + rng.nextFloat() * 0.20f;
        return 0.80f + rng.nextFloat() * 0.55f;
    }

    /**
     * A town at tier 2 yields 10 + 12 plus 0..4, so 22–26; a non-town ignores the tier and yields
     * 6–10.
     */
    public static int settlementLevel(boolean town, int tier, Random rng) {
        int base = town ? 10 + tier * 6 : 6;
        return base + rng.nextInt(5);
    }
}
