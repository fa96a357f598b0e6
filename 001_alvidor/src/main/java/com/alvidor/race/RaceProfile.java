package com.alvidor.race;

import com.alvidor.factions.FactionId;
import com.alvidor.skills.KenshiSkill;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * One race = one immutable profile (holds all per-race settings)<br>
 * <p>
 * Used by players and NPC entities alike<br></p>
 * The logTag is the race's short tag<br>
 * The nameProvider is the per-race random name helper<br>
 * The equipSlots restricts equipment per race
 */
public record RaceProfile(
        String id,
        String logTag,
        double maxHealth,
        double movementSpeed,
        double armor,
        int toughness,
        int meleeAttack,
        int meleeDefence,
        int strength,
        FactionId defaultFaction,
        boolean usesShield,
        float killSpeechChance,
        Set<EquipmentSlot> equipSlots,
        Function<RandomSource, String> nameProvider
) {

    /** Reference player-model height that {@link #modelHeight()} is measured against. */
    public static final float MODEL_REFERENCE_HEIGHT = 1.95F;

    /** Whole-model height in blocks (see {@link #MODEL_REFERENCE_HEIGHT}). */
    public float modelHeight() {
        // Matched on the id string; any id not listed, HUMAN included, is 1.8.
        return switch (id) {
            case "shek_male", "shek_female", "shek_bandit" -> 1.9F;
            default -> 1.8F;
        };
    }

    /** A fresh level array indexed by {@link KenshiSkill#ordinal()} carrying this race's seeds
     *  (Toughness / MeleeAttack / MeleeDefence / Strength); every other skill starts at 0. */
    public int[] skillLevels() {
        // A new array each call, so callers may change it. E.g. SHEK_MALE gives Toughness 25,
        // MeleeAttack 20, MeleeDefence 15, Strength 30, every other skill 0.
        int[] levels = new int[KenshiSkill.COUNT];
        levels[KenshiSkill.TOUGHNESS.ordinal()] = toughness;
        levels[KenshiSkill.MELEE_ATTACK.ordinal()] = meleeAttack;
        levels[KenshiSkill.MELEE_DEFENCE.ordinal()] = meleeDefence;
        levels[KenshiSkill.STRENGTH.ordinal()] = strength;
        return levels;
    }

    /** The per-race UUID for the crippled-limb modifier, derived from the race id. */
    public UUID crippledUuid() {
        // Name-based UUID: the same id always yields the same UUID, across restarts too, so a
        // modifier added earlier can be found again and removed.
        return UUID.nameUUIDFromBytes(("alvidor:crippled:" + id).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Rolls a fresh name from the race's name provider
     */
    public String randomName(RandomSource rng) {
        return nameProvider.apply(rng);
    }

    /**
     * Whether this race may wear/wield anything in the given equipment slot
     */
    public boolean allowsSlot(EquipmentSlot slot) {
        return equipSlots.contains(slot);
    }

    /**
     * Translation key for the race's display name ({@code alvidor.race.<id>.name})
     */
    public String nameKey() {
        return "alvidor.race." + id + ".name";
    }

    /** Whether this race is a robot (skeleton family). Matches by profile id. */
    public boolean isRobot() {
        // Exact matches only: the two skeletons, screamer and soldier.
        return id.equals("skeleton") || id.equals("skeleton_mk2")
                || id.equals("screamer") || id.equals("soldier");
    }

    /** Whether this is a Hive-family race.
     *  Matches by profile id family ({@code hive}, {@code hive_*}, {@code southern_hive*},
     *  {@code deadhive*}). */
    public boolean isHive() {
        // Prefix matches: hive_warrior and hive_prince pass via "hive_", deadhive via
        // startsWith("deadhive").
        return id.equals("hive") || id.startsWith("hive_") || id.startsWith("southern_hive")
                || id.startsWith("deadhive");
    }

    /** Whether this race's player model is the standard player rig: neither robots nor Hive-family races. */
    public boolean usesPlayerRig() {
        // A race must fail every test to use the rig; HUMAN, both Shek, the cannibals and the
        // fishman do.
        return !isRobot() && !isHive() && !id.equals("deadhive") && !id.startsWith("deadhive_");
    }

    /** Whether this race can dig. Deadhives, Fishmen, Screamers and the Southern Hive can't;
     *  everyone else digs. */
    public boolean canDig() {
        // The deadhive and southern_hive tests are by prefix; fishman and screamer are exact
        // matches.
        return !id.equals("deadhive") && !id.startsWith("deadhive_")
                && !id.equals("fishman") && !id.equals("screamer")
                && !id.startsWith("southern_hive");
    }

    /** Whether this race is "civilised": not cannibals, Deadhives, the Southern Hive, fishmen
     *  or Screamers. Matches by profile id family. */
    public boolean isCivilised() {
        // startsWith("cannibal") covers both cannibal and cannibal_skav.
        return !(id.startsWith("cannibal") || id.equals("deadhive") || id.startsWith("deadhive_")
                || id.startsWith("southern_hive") || id.equals("fishman")
                || id.equals("screamer"));
    }

    /**
     * The race's bleeding rate vs a human: 1.0 = same, 0.5 = halved.
     * Robots bleed at half rate, Hives less (0.3), Hive Princes least (0.2).
     */
    public float bleedMult() {
        // Multiplies a human's bleed rate: e.g. hive_prince at 0.2 bleeds one fifth as fast as a
        // human; unlisted ids get 1.0.
        return switch (id) {
            case "skeleton", "skeleton_mk2", "screamer", "soldier" -> 0.5F;
            case "hive_prince", "southern_hive_prince" -> 0.2F;
            case "hive", "hive_warrior", "southern_hive", "southern_hive_warrior" -> 0.3F;
            default -> 1.0F;
        };
    }

    /**
     * Race-specific XP multiplier for the given skill (1.0 = normal rate)
     */
    public float xpMult(KenshiSkill skill) {
        // Outer switch on race id, inner on skill. E.g. shek_male: Toughness 1.15, Labouring 0.85,
        // Strength 1.0. Ids not listed, HUMAN included, get 1.0 for every skill.
        return switch (id) {
            case "shek_male", "shek_female", "shek_bandit" -> switch (skill) {
                case TOUGHNESS, MELEE_ATTACK -> 1.15F;
                case STEALTH, THIEVERY, LOCKPICKING, LABOURING -> 0.85F;
                default -> 1.0F;
            };
            case "hive", "southern_hive" -> switch (skill) {
                case STEALTH, THIEVERY, LOCKPICKING -> 1.15F;
                default -> 1.0F;
            };
            case "hive_warrior" -> switch (skill) {
                case MELEE_ATTACK, MELEE_DEFENCE -> 1.15F;
                default -> 1.0F;
            };
            case "hive_prince" -> switch (skill) {
                case MELEE_ATTACK, STRENGTH -> 1.15F;
                default -> 1.0F;
            };
            // The skeleton family speeds up Robotics only, at 1.2; every other skill stays 1.0.
            case "skeleton", "skeleton_mk2", "screamer", "soldier" -> skill == KenshiSkill.ROBOTICS ? 1.2F : 1.0F;
            case "cannibal", "cannibal_skav" -> switch (skill) {
                case TOUGHNESS, MELEE_ATTACK, MELEE_DEFENCE, STRENGTH -> 1.1F;
                default -> 1.0F;
            };
            default -> 1.0F;
        };
    }
}
