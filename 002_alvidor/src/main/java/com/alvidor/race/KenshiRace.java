/*
 * Defines the fixed set of races as enum constants, each wrapping one RaceProfile built from
 * positional arguments: id, log tag, max health, movement speed, armor, four skill levels
 * (toughness, melee attack, melee defence, strength), default faction, shield use, kill-speech
 * chance, allowed equipment slots and name generator. defaultLimbs looks the profile id up in
 * Subraces and scales blood by the strength skill, falling back to a standard limb set when no
 * subrace is found. bloodHex picks the cut-limb colour per constant, and of() maps a profile
 * instance back to its constant by identity. Slots holds the shared immutable slot sets the
 * constants reference.
 */
package com.alvidor.race;

import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.entity.KenshiNames;
import com.alvidor.factions.FactionId;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * Расы и их профили.
 */
public enum KenshiRace {

    // --- Скелеты ---
    SKELETON     (new RaceProfile("skeleton",      "[SK]",       200, 0.33,  0.0, 10, 10,  5, 10, FactionId.SKELETON_KNIGHTS, false, 0.7f, Slots.SKELETON, KenshiNames::randomSk)),
    /**
     * Same stats row shape as SKELETON but with higher skills; Subraces maps its id to a separate
     * table entry, so its limbs and subrace behaviour come from that entry.
     */
    SKELETON_MK2 (new RaceProfile("skeleton_mk2",  "[SMK]",      200, 0.33,  0.0, 20, 20, 10, 15, FactionId.SKELETON_KNIGHTS, false, 0.7f, Slots.SKELETON, KenshiNames::randomSk)),
    /**
     * Kill-speech chance 0 means this race never speaks after a kill.
     */
    SOLDIER      (new RaceProfile("soldier",       "[SOL]",      200, 0.33,  0.0, 15, 18, 12, 14, FactionId.SKELETON_KNIGHTS, false, 0.0f, Slots.SKELETON, KenshiNames::randomSk)),
    /**
     * Gets the skeleton blood colour in bloodHex, although Subraces maps it to its own table
     * entry.
     */
    SCREAMER     (new RaceProfile("screamer",      "[SCR]",      200, 0.33,  0.0, 18, 16, 16, 12, FactionId.SKELETON_KNIGHTS, false, 0.7f, Slots.SKELETON, KenshiNames::randomSk)),
    // --- Hive ---
    HIVE         (new RaceProfile("hive",          "[Hive]",     200, 0.33,  0.0,  8, 12,  8,  8, FactionId.HIVE_SWARM,      true,  0.7f, Slots.HIVE, KenshiNames::randomHive)),
    // --- Shek ---
    SHEK_MALE    (new RaceProfile("shek_male",     "[SHEK_M]",   250, 0.33,  2.0, 25, 20, 15, 30, FactionId.SHEK_KINGDOM,    true,  0.7f, Slots.FULL, KenshiNames::randomShekMale)),
    /**
     * Shek profiles share one subrace table entry, so male and female differ only in the stats
     * listed here.
     */
    SHEK_FEMALE  (new RaceProfile("shek_female",   "[SHEK_F]",   220, 0.34,  2.0, 20, 18, 18, 25, FactionId.SHEK_KINGDOM,    true,  0.7f, Slots.FULL, KenshiNames::randomShekFemale)),
    // --- Люди ---
    HUMAN        (new RaceProfile("human",         "[HUMAN]",    100, 0.33,  0.0, 10, 10, 10, 10, FactionId.HOLY_NATION,     false, 0.5f, Slots.FULL, KenshiNames::randomHuman)),
    /**
     * Lowest max health of all constants, at 80.
     */
    CANNIBAL     (new RaceProfile("cannibal",      "[CANN]",      80, 0.35,  0.0,  5, 15,  3, 12, FactionId.CANNIBALS,       false, 0.0f, Slots.FULL, KenshiNames::randomHuman)),
    /**
     * Slots.NONE makes allowsSlot return false for every slot.
     */
    FISHMAN      (new RaceProfile("fishman",       "[FISH]",      90, 0.33,  0.0,  8, 10,  8, 10, FactionId.FISHMEN,         false, 0.4f, Slots.NONE, KenshiNames::randomHuman)),
    /**
     * Uses the human name generator, like CANNIBAL and FISHMAN.
     */
    CANNIBAL_SKAV(new RaceProfile("cannibal_skav","[SKAV]",     100, 0.35,  0.0,  8, 16,  4, 14, FactionId.CANNIBALS,       false, 0.0f, Slots.FULL, KenshiNames::randomHuman)),
    // --- Особые рои ---
    DEADHIVE          (new RaceProfile("deadhive",            "[DHIVE]",    180, 0.34,  0.0,  8, 14,  6, 10, FactionId.FOGMEN,         false, 0.0f, Slots.HIVE, KenshiNames::randomHive)),
    /**
     * Not listed in bloodHex, so it takes the default red.
     */
    SOUTHERN_HIVE     (new RaceProfile("southern_hive",       "[S.HIVE]",   200, 0.33,  0.0,  8, 12,  8,  8, FactionId.SOUTHERN_HIVE,  true,  0.0f, Slots.HIVE, KenshiNames::randomHive)),
    /**
     * Highest armor value of all constants, at 3.0.
     */
    HIVE_WARRIOR      (new RaceProfile("hive_warrior",        "[Hive.W]",   220, 0.33,  3.0, 12, 18, 14, 14, FactionId.HIVE_SWARM,     true,  0.7f, Slots.HIVE, KenshiNames::randomHive)),
    HIVE_PRINCE       (new RaceProfile("hive_prince",         "[Hive.P]",   180, 0.34,  1.0, 10, 22, 10, 18, FactionId.HIVE_SWARM,     true,  0.7f, Slots.HIVE, KenshiNames::randomHive));

    /**
     * of() compares this reference by identity, and each constant builds its own profile instance.
     */
    private final RaceProfile profile;

    KenshiRace(RaceProfile profile) { this.profile = profile; }

    /** Профиль расы — параметры спавна и боя. */
    public RaceProfile profile() { return profile; }
    /**
     * Набор конечностей расы: по подрасе с кровью из {@code strength}, иначе стандартный.
     */
    public LimbHealthData defaultLimbs() {
        // Blood comes from the strength skill level, e.g. 30 for SHEK_MALE and 5 for SKELETON.
        float blood = LimbHealthData.bloodForStrength(profile().strength());
        // Every constant's id has a PROFILE entry in Subraces, so null here means the mapped id is
        // missing from the JSON table.
        Subrace sub = Subraces.ofProfile(profile().id());
        return sub == null ? LimbHealthData.standard() : LimbHealthData.ofSubrace(sub, blood);
    }

    /** Цвет крови порезанной конечности. */
    public String bloodHex() {
        // Switch on the constant itself; only the cases listed get a special colour.
        return switch (this) {
            case SKELETON, SKELETON_MK2, SOLDIER, SCREAMER -> "#3D2612";
            case HIVE, HIVE_WARRIOR, HIVE_PRINCE           -> "#29611F";
            case DEADHIVE                                  -> "#D1CCBD";
            // Covers shek, human, cannibal, fishman and southern hive constants.
            default                                        -> "#7B0505";
        };
    }

    /** Раса по профилю (сравнение по ссылке); null если не найдена. */
    @Nullable
    public static KenshiRace of(@Nullable RaceProfile profile) {
        if (profile == null) return null;
        // Uses == rather than equals, so a record equal in value but built elsewhere does not
        // match and yields null.
        for (KenshiRace r : values()) if (r.profile == profile) return r;
        return null;
    }

    /** Стандартные наборы слотов, которые раса способна носить. */
    public static final class Slots {
        /**
         * Holder for constants only; it cannot be instantiated.
         */
        private Slots() {}
        /** Ничего не может носить. */
        public static final Set<EquipmentSlot> NONE = Set.of();
        /** Полный набор. */
        public static final Set<EquipmentSlot> FULL = Set.of(
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
                EquipmentSlot.FEET, EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND);
        /** Хайвы: всё, кроме обуви. */
        public static final Set<EquipmentSlot> HIVE = Set.of(
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
                EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND);
        /** Скелеты: только грудь, ноги и оружие. */
        public static final Set<EquipmentSlot> SKELETON = Set.of(
                EquipmentSlot.CHEST, EquipmentSlot.LEGS,
                EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND);
    }
}
