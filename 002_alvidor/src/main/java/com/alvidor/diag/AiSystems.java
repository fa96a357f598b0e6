/*
 * Maps the simple class name of an AI goal to one of ten display groups, each carrying a label and
 * a stage string. A static block fills a name-keyed table once, when the class loads. of() then
 * checks that table first, falls back to a name-prefix rule, and finally returns OTHER, so every
 * non-null name yields a group.
 */
package com.alvidor.diag;

import java.util.HashMap;
import java.util.Map;

/**
 * Группы AI-целей по системам. Таблица отвечает на один вопрос: к какой системе
 * относится класс цели. Сличается простое имя класса; неизвестное имя уходит в
 * {@link System#OTHER}, имена с префиксом {@code Animal} — в {@link System#ANIMALS}.
 */
public final class AiSystems {

    private AiSystems() {
    }

    /** Системы AI: подпись и этап. */
    public enum System {
        /**
         * Inside AiSystems the bare name System means this enum, not java.lang.System. Any use of
         * the JDK class here must be fully qualified, for example java.lang.System.nanoTime().
         */
        PERCEPTION("Восприятие и выбор цели", "M1"),
        MOVEMENT("Движение и путь", "M2"),
        TRAVEL("Поход и патруль", "мост 1"),
        COMBAT("Бой", "M3"),
        SQUAD("Отряд и приказы", "M4"),
        WORK("Работы и дела", "M5"),
        NEEDS("Нужды и медицина", "M6"),
        SOCIETY("Город, общество, осада", "M7"),
        ANIMALS("Звери", "—"),
        OTHER("Прочее (ванильное)", "—");

        /**
         * Both strings are fixed per constant and public. Callers read them directly; there are no
         * getters.
         */
        public final String label;
        /** Этап; у зверей и прочего — прочерк. */
        public final String stage;

        System(String label, String stage) {
            this.label = label;
            this.stage = stage;
        }
    }

    /** простое имя класса цели → система. */
    private static final Map<String, System> BY_GOAL = new HashMap<>();

    static {
        // BY_GOAL must stay declared above this block. Static initialisers run in text order, so
        // moving the block higher would make put reach a null map and fail class loading. Keys are
        // matched exactly and case-sensitively, so each entry must be the class's exact simple
        // name.
        put(System.PERCEPTION, "TargetPickGoal", "AlertResponseGoal", "SearchConeGoal",
            "Retaliate", "NearestAttackableTargetGoal", "HurtByTargetGoal");
        put(System.MOVEMENT, "KenshiSwimGoal", "FlightGoal", "MountUpGoal");
        put(System.TRAVEL, "PatrolGoal", "FrozenWanderGoal");
        put(System.COMBAT, "MeleeFightGoal", "CrossbowFightGoal", "DefenceGoal",
            "ArcherGuardGoal", "BlockThrowGoal", "CriticalArmThrowGoal", "FinisherGoal",
            "RockThrowGoal", "SelfHeadThrowGoal", "ThrowAllyGoal",
            "LowHpRetreatGoal", "SurvivalRetreatGoal", "SapperGoal", "PetCrossbowGoal");
        put(System.SQUAD, "SquadAgentGoal", "SquadFollowGoal", "SquadHealOwnerGoal",
            "SquadPostCombatGoal", "HoldLineGoal", "GroupCohesionGoal", "PetBrainGoal");
        put(System.WORK, "FarmWorkGoal", "FurnaceWorkGoal", "HaulWorkGoal",
            "MachineWorkGoal", "SortWorkGoal", "WorkbenchWorkGoal", "WorkTidyGoal",
            "CitizenRepairGoal", "GarrisonRepairGoal", "CitizenTidyGoal", "BreedAnimalsGoal",
            "ItemPickupGoal", "GearUpgradeGoal", "DeedGoal", "CitizenShopGoal",
            "WorkerLookAtPlayerGoal", "GeneratorWorkGoal");
        put(System.NEEDS, "EatGoal", "NightSleepGoal", "WoundRestGoal",
            "SelfMedRestGoal", "FirstAidGoal", "RescueToBedGoal",
            "SiegeMedicGoal", "KnockedOutGoal");
        put(System.SOCIETY, "CitizenDutyGoal", "CityGarrisonGoal", "CityLootGoal",
            "GuardDutyGoal", "SiegeCrewGoal", "CannibalFeastGoal",
            "CarryLockGoal", "RobKoPlayerGoal",
            "TalkSceneGoal", "IdleSceneGoal", "AmbientFlavorGoal",
            "DialogFreezeGoal", "ForceSitGoal", "PlaceSceneGoal", "DanceGoal",
            "SlaverHuntGoal", "SlaveCurfewGoal", "SlaveFollowGoal", "SlaveYardGoal");
        // Names starting with Animal need no entry here because of() routes them by prefix. This
        // line only covers names without that prefix.
        put(System.ANIMALS, "Sit", "FollowOwner", "EatFromFeeder", "DefendOwner");
    }

    private static void put(System s, String... goals) {
        // If a name is listed under two groups, the later put wins, because HashMap.put overwrites
        // the earlier value.
        for (String g : goals) BY_GOAL.put(g, s);
    }

    /** Простое имя класса цели → группа. Префикс {@code Animal} — звери, неизвестное — {@link System#OTHER}. */
    public static System of(String goalSimpleName) {
        // The table is checked before the prefix rule, so a listed name always keeps its table
        // group. For example, "Sit" resolves from the table, a hypothetical "AnimalPanicGoal"
        // reaches ANIMALS by prefix, and "FooGoal" ends in OTHER. The argument must be non-null: a
        // null key misses the table and then throws at startsWith.
        System s = BY_GOAL.get(goalSimpleName);
        if (s != null) return s;
        if (goalSimpleName.startsWith("Animal")) return System.ANIMALS;
        return System.OTHER;
    }
}
