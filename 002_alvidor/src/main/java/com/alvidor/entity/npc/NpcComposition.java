package com.alvidor.entity.npc;

import com.alvidor.combat.WeaponSpec;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.skills.EntitySkills;
import com.alvidor.skills.KenshiSkill;

import java.util.Random;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Fits a spawn's Kenshi skill spread to its job. Combat skills and the
 * profile's own specialties get heavier weights, the race adds part of its
 * combat levels, and a per-spawn life factor plus per-skill jitter keep
 * spawns of the same profile apart.
 */
public final class NpcComposition {
    private NpcComposition() {}

    /** Population slot a spawn fills — picks the skill profile. */
    public enum Profile { GUARD, LEADER, TRADER, CITIZEN, WORKER, MEDIC, WANDERER, BANDIT }

    /**
     * These four plus CROSSBOWS, PRECISION_SHOOTING and TURRETS are what isCombat counts as
     * combat. Only combat skills get the racial bonus and the prodigy boost.
     */
    private static final KenshiSkill[] COMBAT = {
        KenshiSkill.TOUGHNESS, KenshiSkill.STRENGTH, KenshiSkill.MELEE_ATTACK, KenshiSkill.MELEE_DEFENCE
    };

    /**
     * The switch has no default, so a new Profile constant will not compile until it is weighted
     * here. apply reads only index 0 of the result.
     */
    private static float[] weights(Profile p, KenshiSkill sk) {
        boolean combat = isCombat(sk);
        return switch (p) {
            case LEADER -> new float[] { combat ? 1.15f : 0.75f };
            case GUARD -> new float[] { combat ? 1.00f : 0.45f };
            case BANDIT -> new float[] { combat ? 0.85f : (sneaky(sk) ? 1.0f : 0.40f) };
            case TRADER -> new float[] { combat ? 0.35f : (trade(sk) ? 0.95f : 0.40f) };
            case MEDIC -> new float[] { combat ? 0.40f : (sk == KenshiSkill.FIELD_MEDIC || sk == KenshiSkill.ROBOTICS ? 1.10f : 0.45f) };
            case WORKER -> new float[] { combat ? 0.45f : (labour(sk) ? 1.00f : 0.40f) };
            case CITIZEN -> new float[] { combat ? 0.30f : (labour(sk) ? 0.70f : 0.40f) };
            case WANDERER -> new float[] { combat ? 0.55f : (rough(sk) ? 0.85f : 0.45f) };
        };
    }

    private static boolean isCombat(KenshiSkill sk) {
        for (KenshiSkill c : COMBAT) if (c == sk) return true;
        return sk == KenshiSkill.CROSSBOWS || sk == KenshiSkill.PRECISION_SHOOTING || sk == KenshiSkill.TURRETS;
    }

    private static boolean sneaky(KenshiSkill sk) {
        return sk == KenshiSkill.STEALTH || sk == KenshiSkill.THIEVERY || sk == KenshiSkill.LOCKPICKING || sk == KenshiSkill.ASSASSINATION;
    }

    private static boolean trade(KenshiSkill sk) {
        return sk == KenshiSkill.PERCEPTION || sk == KenshiSkill.LABOURING;
    }

    private static boolean labour(KenshiSkill sk) {
        return sk == KenshiSkill.LABOURING || sk == KenshiSkill.ATHLETICS;
    }

    private static boolean rough(KenshiSkill sk) {
        return sk == KenshiSkill.ATHLETICS || sk == KenshiSkill.PERCEPTION || sk == KenshiSkill.STEALTH || sk == KenshiSkill.FIELD_MEDIC;
    }

    /**
     * Writes a profile-shaped skill spread onto a spawn: profile weight times
     * level, plus half the racial level for combat skills, scaled by per-skill
     * jitter and the spawn's life factor, clamped to 1..100.
     */
    public static void apply(KenshiMobBase mob, FactionId faction, Profile profile, int level, Random rng) {
        int[] racial = mob.raceProfile().skillLevels();
        // One draw decides the whole life: most spawns sit around the composed
        // mean, a few are prodigies, a few lag behind.
        float life = lifeFactor(profile, rng);
        // Only the prodigy roll (1.8..2.2) passes 1.4. Military lives top out at 1.12 and ordinary
        // ones at 1.35, so veteran means prodigy.
        boolean veteran = life > 1.4F;
        for (KenshiSkill sk : KenshiSkill.values()) {
            float w = weights(profile, sk)[0];
            // Example: GUARD at level 20, a combat skill with racial 30, gives 20 * 1.0 + 30 * 0.5
            // = 35 before jitter and life factor.
            float base = level * w + racial[sk.ordinal()] * (isCombat(sk) ? 0.5f : 0f);
            float jitter = 0.85f + rng.nextFloat() * 0.30f; // 0.85..1.15 per skill
            // A prodigy's boost applies to combat skills only.
            float personal = veteran && !isCombat(sk) ? 1.0f : life;
            // A slow learner's factor (0.45..0.65) scales every skill. The clamp holds a prodigy's
            // 2.2 times a high base at 100 and keeps a zero base from reaching 0.
            int lvl = Math.round(base * jitter * personal);
            mob.setSkillLevel(sk, Math.max(1, Math.min(100, lvl)));
        }
    }

    /**
     * How far a spawn's skills stray from the composed mean. Military profiles
     * stay within 0.92..1.12. Others: 10% roll 1.8..2.2 (prodigies), 10% roll
     * 0.45..0.65 (slow learners), the rest 0.80..1.35.
     */
    private static float lifeFactor(Profile p, Random rng) {
        boolean military = p == Profile.GUARD || p == Profile.LEADER || p == Profile.BANDIT;
        // GUARD, LEADER and BANDIT never roll prodigies or slow learners, so they are never
        // veterans.
        if (military) return 0.92f + rng.nextFloat() * 0.20f;
        int roll = rng.nextInt(10);
        if (roll == 0) return 1.8f + rng.nextFloat() * 0.4f;
        if (roll == 1) return 0.45f + rng.nextFloat() * 0.2f;
        return 0.8f + rng.nextFloat() * 0.55f;
    }

    /**
     * A town's population level follows its tier: a tier-1 town fields 16..20,
     * a tier-5 town 40..44. Non-town settlements read 6..10. Jitter keeps
     * same-tier settlements from cloning.
     */
    public static int settlementLevel(boolean town, int tier, Random rng) {
        // Tier is not clamped, so tier 0 gives 10..14. nextInt(5) adds 0..4.
        int base = town ? 10 + tier * 6 : 6;
        return base + rng.nextInt(5);
    }

    /** Composes the skill spread, then trains the skill of the held weapon. */
    public static void applyFighter(KenshiMobBase mob, FactionId faction, Profile profile, int level, Random rng) {
        apply(mob, faction, profile, level, rng);
        trainWeapon(mob, rng);
    }

    /**
     * A fighter is trained on what it holds: the skill of the main-hand weapon
     * is lifted to 90..110% of the mob's melee attack level, keeping any higher
     * composed value.
     */
    public static void trainWeapon(KenshiMobBase mob, Random rng) {
        ItemStack held = mob.m_21205_();
        KenshiSkill sk = null;
        if (held.m_41619_()) {
            sk = KenshiSkill.MARTIAL_ARTS; // empty hand -> the punch skill
        } else if (held.m_41720_() instanceof CrossbowItem) {
            // Crossbows are ranged - their own skill, not blades.
            sk = KenshiSkill.CROSSBOWS;
        } else {
            ResourceLocation key = ForgeRegistries.ITEMS.getKey(held.m_41720_());
            if (key != null) sk = WeaponSpec.skillOf(key.m_135815_());
        }
        // A held item with no registry key or no mapped weapon skill keeps its composed skills.
        if (sk == null) return;
        int combat = EntitySkills.get(mob, KenshiSkill.MELEE_ATTACK);
        // Example: melee attack 50 gives a target of 45..55. A weapon skill already at 60 is left
        // as it is.
        int target = Math.round(combat * (0.9f + rng.nextFloat() * 0.2f));
        if (EntitySkills.get(mob, sk) < target) {
            mob.setSkillLevel(sk, Math.max(1, Math.min(100, target)));
        }
    }
}
