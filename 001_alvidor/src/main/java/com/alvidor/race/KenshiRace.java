package com.alvidor.race;

import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.entity.KenshiNames;
import com.alvidor.factions.FactionId;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * Every race, as an enum<br>
 */
public enum KenshiRace {
    /**
     * RaceProfile columns: id, log tag, max health, speed, armour, then the Toughness,
     * MeleeAttack, MeleeDefence and Strength seeds, default faction, shield use, kill-speech
     * chance, slot set, name roller. E.g. HUMAN: 100 health, 0.33 speed, 0 armour, all four seeds
     * 10.
     */
    SKELETON(new RaceProfile("skeleton", "[SK]", 200, 0.33, 0, 10, 10, 5, 10, FactionId.SKELETON_KNIGHTS, false, 0.7F, Slots.SKELETON,  KenshiNames::randomSk)),
    SKELETON_MK2(new RaceProfile("skeleton_mk2", "[SMK]", 200, 0.33, 0, 20, 20, 10, 15, FactionId.SKELETON_KNIGHTS, false, 0.7F, Slots.SKELETON,  KenshiNames::randomSk)),
    SOLDIER(new RaceProfile("soldier", "[SOL]", 200, 0.33, 0, 15, 18, 12, 14, FactionId.SKELETON_KNIGHTS, false, 0.0F, Slots.SKELETON,  KenshiNames::randomSk)),
    SCREAMER(new RaceProfile("screamer", "[SCR]", 200, 0.33, 0, 18, 16, 16, 12, FactionId.SKELETON_KNIGHTS, false, 0.7F, Slots.SKELETON,  KenshiNames::randomSk)),
    HIVE(new RaceProfile("hive", "[Hive]", 200, 0.33, 0, 8, 12, 8, 8, FactionId.HIVE_SWARM, true, 0.7F, Slots.HIVE_WORKER,  KenshiNames::randomHive)),
    SHEK_MALE(new RaceProfile("shek_male", "[SHEK_M]", 250, 0.33, 2, 25, 20, 15, 30, FactionId.SHEK_KINGDOM, true, 0.7F, Slots.FULL,  KenshiNames::randomShekMale)),
    SHEK_FEMALE(new RaceProfile("shek_female", "[SHEK_F]", 220, 0.34, 2, 20, 18, 18, 25, FactionId.SHEK_KINGDOM, true, 0.7F, Slots.FULL,  KenshiNames::randomShekFemale)),
    HUMAN(new RaceProfile("human", "[HUMAN]", 100, 0.33, 0, 10, 10, 10, 10, FactionId.HOLY_NATION, false, 0.5F, Slots.FULL,  KenshiNames::randomHuman)),
    CANNIBAL(new RaceProfile("cannibal", "[CANN]", 80, 0.35, 0, 5, 15, 3, 12, FactionId.CANNIBALS, false, 0.0F, Slots.FULL,  KenshiNames::randomHuman)),
    FISHMAN(new RaceProfile("fishman", "[FISH]", 90, 0.33, 0, 8, 10, 8, 10, FactionId.FISHMEN, false, 0.4F, Slots.NONE,  KenshiNames::randomHuman)),
    CANNIBAL_SKAV(new RaceProfile("cannibal_skav", "[SKAV]", 100, 0.35, 0, 8, 16, 4, 14, FactionId.CANNIBALS, false, 0.0F, Slots.FULL,  KenshiNames::randomHuman)),
    DEADHIVE(new RaceProfile("deadhive", "[DHIVE]", 180, 0.34, 0, 8, 14, 6, 10, FactionId.FOGMEN, false, 0.0F, Slots.HIVE_WORKER,  KenshiNames::randomHive)),
    SOUTHERN_HIVE(new RaceProfile("southern_hive", "[S.HIVE]", 200, 0.33, 0, 8, 12, 8, 8, FactionId.SOUTHERN_HIVE, true, 0.0F, Slots.HIVE_WORKER,  KenshiNames::randomHive)),
    HIVE_WARRIOR(new RaceProfile("hive_warrior", "[Hive.W]", 220, 0.33, 3, 12, 18, 14, 14, FactionId.HIVE_SWARM, true, 0.7F, Slots.HIVE_ELITE,  KenshiNames::randomHive)),
    HIVE_PRINCE(new RaceProfile("hive_prince", "[Hive.P]", 180, 0.34, 1, 10, 22, 10, 18, FactionId.HIVE_SWARM, true, 0.7F, Slots.HIVE_ELITE,  KenshiNames::randomHive));

    /**
     * Each constant holds its own profile instance; of() depends on that identity.
     */
    private final RaceProfile profile;

    KenshiRace(RaceProfile profile) {
        this.profile = profile;
    }

    public RaceProfile profile() {
        return profile;
    }

    /** This race's default limb caps + starting blood from its strength ({@link LimbHealthData#bloodForStrength}).
     *  Shek: arms/legs 125.
     *  Hive worker + southern hive: arms 100, legs 75.
     *  Hive warrior: arms 120, legs 95.
     *  Hive prince: arms 90, legs 70.
     *  Military skeletons: all limbs equal at 200.
     *  Humans: 100/100. Other races use {@link LimbHealthData#standard()}. */
    public LimbHealthData defaultLimbs() {
        // Only the listed cases pass this blood on; the default branch returns standard() as it
        // is. E.g. SHEK_MALE, strength 30, gets bloodForStrength(30).
        float blood = LimbHealthData.bloodForStrength(profile().strength());
        return switch (this) {
            case SHEK_MALE, SHEK_FEMALE -> new LimbHealthData(125f, 125f, blood);
            case HIVE, SOUTHERN_HIVE -> new LimbHealthData(100f, 75f, blood);
            case HIVE_WARRIOR -> new LimbHealthData(120f, 95f, blood);
            case HIVE_PRINCE -> new LimbHealthData(90f, 70f, blood);
            // SOLDIER and SCREAMER are not in this case, so they take the default branch, not
            // 200/200.
            case SKELETON, SKELETON_MK2 -> new LimbHealthData(200f, 200f, blood);
            case HUMAN -> new LimbHealthData(100f, 100f, blood);
            default -> LimbHealthData.standard();
        };
    }

    @Nullable
    public static KenshiRace of(@Nullable RaceProfile p) {
        // Matches by reference, not record equality: a RaceProfile built elsewhere with identical
        // values returns null, as does null itself.
        if (p == null) return null;
        for (KenshiRace r : values()) if (r.profile == p) return r;
        return null;
    }

    /** Holy-Nation heresy: races that read as heretics to the Holy Nation.
     *  Shek, the Hives, the skeletons and the Deadhives. */
    public boolean isHolyNationHeretic() {
        return switch (this) {
            // SOLDIER and SCREAMER count as heretics too; every race not listed, HUMAN, CANNIBAL
            // and FISHMAN included, returns false.
            case SHEK_MALE, SHEK_FEMALE, HIVE, SOUTHERN_HIVE, HIVE_WARRIOR,
                 HIVE_PRINCE, SKELETON, SKELETON_MK2, SOLDIER, SCREAMER,
                 DEADHIVE -> true;
            default -> false;
        };
    }

    /**
     * Equipment-slot whitelists per race (vanilla EquipmentSlot values<br>
     * <p>
     * HEAD, CHEST, LEGS, FEET, MAINHAND, OFFHAND)<br>
     */
    public static final class Slots {
        /**
         * Holder of constant sets only; never instantiated.
         */
        private Slots() {
        }

        /** No equipment at all (e.g. {@code fishman} profile is equipless). */
        public static final Set<EquipmentSlot> NONE = Set.of();
        /**
         * Full humanoid kit: helmet, armour, legs, boots, 2 hands.
         */
        public static final Set<EquipmentSlot> FULL = Set.of(
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET,
                EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND);
        /**
         * Hive workers: helmet + armour + legs + 2 hands. No boots.
         */
        public static final Set<EquipmentSlot> HIVE_WORKER = Set.of(
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
                EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND);
        /**
         * Hive warrior / prince: chest + legs armour + 2 hands. No head or boot slots.
         */
        public static final Set<EquipmentSlot> HIVE_ELITE = Set.of(
                EquipmentSlot.CHEST, EquipmentSlot.LEGS,
                EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND);
        /**
         * skeletons: only chest + legs armour + 2 hands
         * (no head/boot slots)
         */
        public static final Set<EquipmentSlot> SKELETON = Set.of(
                EquipmentSlot.CHEST, EquipmentSlot.LEGS,
                EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND);
    }
}
