package com.alvidor.race;

import com.alvidor.factions.FactionId;

import java.util.Set;
import java.util.UUID;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * Статический профиль расы.
 *
 * <p>Каждая конкретная раса создаётся как enum-константа {@link KenshiRace} с этим
 * профилем в параметрах.
 */
public record RaceProfile(
        String id,                      // id расы
        String logTag,                  // [SK] / [HUMAN] / [Hive]
        double maxHealth,
        double movementSpeed,
        double armor,
        int toughness,                // TOUGHNESS
        int meleeAttack,              // MELEE_ATTACK
        int meleeDefence,             // MELEE_DEFENCE
        int strength,                 // STRENGTH
        FactionId defaultFaction,
        /** Использует ли раса щит в левой руке. */
        boolean usesShield,
        /** Шанс (0..1) реплики после убийства. */
        float killSpeechChance,
        /**
         * Какие слоты снаряжения раса способна носить.
         */
        Set<EquipmentSlot> equipSlots,
        /** Функция генерации имени по рандому расы. */
        java.util.function.Function<net.minecraft.util.RandomSource, String> nameProvider
) {
    /**
     * Эталонный рост модели.
     */
    public static final float MODEL_REFERENCE_HEIGHT = 1.95f;

    /**
     * Высота модели расы: шеки выше (1.9), остальные 1.8.
     */
    public float modelHeight() {
        return switch (id) {
            // Exact id match; shek_bandit is covered though no KenshiRace constant uses it.
            case "shek_male", "shek_female", "shek_bandit" -> 1.9f;
            default                                        -> 1.8f;
        };
    }

    /** Уровни скиллов в порядке {@link com.alvidor.skills.KenshiSkill#ordinal()}. */
    public int[] skillLevels() {
        // Indexed by KenshiSkill ordinal, so reordering that enum moves these values; skills not
        // set here stay 0.
        int[] l = new int[com.alvidor.skills.KenshiSkill.COUNT];
        l[com.alvidor.skills.KenshiSkill.TOUGHNESS.ordinal()]    = toughness;
        l[com.alvidor.skills.KenshiSkill.MELEE_ATTACK.ordinal()] = meleeAttack;
        l[com.alvidor.skills.KenshiSkill.MELEE_DEFENCE.ordinal()]= meleeDefence;
        l[com.alvidor.skills.KenshiSkill.STRENGTH.ordinal()]     = strength;
        return l;
    }

    /** Стабильный UUID по id расы. */
    public UUID crippledUuid() {
        // Name-based UUID, so the same id gives the same UUID on every run; shek_male and
        // shek_female get different ones.
        return UUID.nameUUIDFromBytes(("alvidor:crippled:" + id).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Случайное имя для этой расы (берётся из {@link #nameProvider}). */
    public String randomName(RandomSource rng) {
        return nameProvider.apply(rng);
    }

    /** Может ли раса носить данный слот. */
    public boolean allowsSlot(EquipmentSlot slot) {
        return equipSlots.contains(slot);
    }

    /** i18n-ключ для заголовка расы: {@code alvidor.race.skeleton.name}. */
    public String nameKey() {
        return "alvidor.race." + id + ".name";
    }

    // =========================================================
    // Поведение по подрасе (из kenshi_races.json).
    // =========================================================

    /** Робот ли подраса этой расы; результат кешируется по id. */
    public boolean isRobot() {
        // Cached per id on first call; an id without a subrace caches false.
        return ROBOT.computeIfAbsent(id, k -> {
            Subrace s = Subraces.ofProfile(k);
            return s != null && s.robot;
        });
    }
    /**
     * Shared by every profile; profiles with the same id share one entry.
     */
    private static final java.util.concurrent.ConcurrentHashMap<String, Boolean> ROBOT = new java.util.concurrent.ConcurrentHashMap<>();
    /** Поедает ли людей: каннибалы, фишмен, южный хайв, дедхайв (по id-префиксу). */
    public boolean eatsPeople() {
        // Prefix match: cannibal also covers cannibal_skav, and southern_hive its warrior and
        // prince forms.
        return id.startsWith("cannibal") || id.equals("fishman")
                || id.startsWith("southern_hive") || id.startsWith("deadhive");
    }

    /** Дикая раса: каннибалы и фишмен. */
    public boolean isFeral() {
        return id.startsWith("cannibal") || id.equals("fishman");
    }

    /** Хайв по id: hive, hive_*, южный хайв, дедхайв. */
    public boolean isHive() {
        // deadhive does not start with hive, so it needs its own check; the hive_ prefix covers
        // hive_warrior and hive_prince.
        return id.equals("hive") || id.startsWith("hive_")
                || id.startsWith("southern_hive") || id.startsWith("deadhive");
    }

    /** Использует player_* модель (НЕ роботы/хайвы/дедхайв). */
    public boolean usesPlayerRig() {
        if (isRobot() || isHive()) return false;
        // дедхайв и его клоны
        if (id.equals("deadhive") || id.startsWith("deadhive_")) return false;
        return true;
    }

    /** Может копать блоки (не дедхайв, фишмен, скример, южный хайв). */
    public boolean canDig() {
        // deadhive and any deadhive_ form are excluded; southern_hive forms by prefix.
        if (id.equals("deadhive") || id.startsWith("deadhive_")) return false;
        if (id.equals("fishman") || id.equals("screamer")) return false;
        if (id.startsWith("southern_hive")) return false;
        return true;
    }

    /** Цивилизованная раса: не каннибалы, дедхайв, южный хайв, фишмен, скример. */
    public boolean isCivilised() {
        if (id.startsWith("cannibal")) return false;
        if (id.equals("deadhive") || id.startsWith("deadhive_")) return false;
        if (id.startsWith("southern_hive")) return false;
        if (id.equals("fishman") || id.equals("screamer")) return false;
        return true;
    }

    /** Множитель кровотечения по подрасе (1 без подрасы). */
    public float bleedMult() {
        Subrace s = Subraces.ofProfile(id);
        // No subrace means a neutral 1; the double from JSON is narrowed to float.
        return s == null ? 1f : (float) s.bleed_rate;
    }
    /** Скорость лечения ран/конечностей. НЕ то же самое что bleedMult! */
    public float healMult() {
        Subrace s = Subraces.ofProfile(id);
        return s == null ? 1f : (float) s.heal_rate;
    }
    /** >0 если у подрасы фикс-кровь, иначе -1. */
    public float fixedBlood() {
        Subrace s = Subraces.ofProfile(id);
        // -1 both when there is no subrace and when the blood range is not fixed.
        return s == null ? -1f : s.fixedBlood();
    }
    /** Множитель XP скилла для расы — 1.15 если раса прибавляет, 0.85 если
     *  отнимает у этого скилла, иначе 1.0. */
    public float xpMult(com.alvidor.skills.KenshiSkill skill) {
        Subrace s = Subraces.ofProfile(id);
        if (s == null) return 1f;
        Integer tilt = s.skillTilt().get(skill);
        // Only the sign of the tilt counts: a good skill turns 100 XP into 115, a bad one into 85.
        return tilt == null ? 1f : (tilt > 0 ? 1.15f : 0.85f);
    }
}
