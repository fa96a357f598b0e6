/*
 * Mutable data holder that Gson fills from one entry of the subrace JSON table, so its field names
 * match the JSON keys. Helpers derive values from the raw fields: group() resolves the group
 * string, fixedBlood reports a fixed blood value, limb reads per-part values with a fallback, and
 * skillTilt turns the good/bad skill name lists into a KenshiSkill map. That map is built through
 * the static SKILL name table and is read by RaceProfile.xpMult.
 */
package com.alvidor.race;

/** Подраса — запись kenshi_races.json.
 *  {@code skillTilt} — good/bad списки как -1/+1 для XP-бонуса расы. */
public final class Subrace {
    public String id;
    public String name;
    public String group;
    public String sid;
    public String description;
    public boolean playable;
    public boolean single_gender;
    public double strength;
    public double dexterity;
    /**
     * Boxed so a key absent from the JSON stays null rather than 0; fixedBlood depends on that.
     */
    public Double blood_min, blood_max;   // fixed если равны
    public double bleed_rate;
    /**
     * Read by RaceProfile.healMult, separately from bleed_rate, which feeds bleedMult.
     */
    public double heal_rate;        // СКОРОСТЬ ЛЕЧЕНИЯ (НЕ bleedMult!)
    public String heal_stat;
    public Double walk_speed;
    public Double speed_min_skill, speed_max_skill;
    public double combat_move_speed;
    public double swim_speed;
    public double vision;
    public double hunger_rate;

    /**
     * Names are table skill keys such as DODGE, not KenshiSkill constant names; SKILL translates
     * them.
     */
    public java.util.List<String> good;   // skill_modifiers +1
    public java.util.List<String> bad;    // skill_modifiers -1

    public Integer buy_value, extra_attack_slots;
    public boolean robot, swims, self_healing, vampiric, gigantic;
    public boolean no_hats, no_shirts, no_shoes, barefoot;

    public java.util.List<String> weather_immunity;   // иммунитет к погоде

    /** Значения конечностей по ключам частей тела. null — нет данных. */
    public java.util.Map<String, Integer> limbs;
    /**
     * Throws IllegalArgumentException when the group string matches no RaceGroup, so a bad entry
     * makes Subraces.of fail for every group.
     */
    public RaceGroup group() { return RaceGroup.byId(group); }
    /** Фикс-кровь если min==max, иначе -1 (→ random-scale). */
    public float fixedBlood() {
        // Compares the unboxed doubles, not the Double references: min 100 and max 100 give 100f;
        // 80 and 120, or either value missing, give -1.
        return (blood_min != null && blood_max != null && blood_min.doubleValue() == blood_max.doubleValue())
                ? blood_min.floatValue() : -1f;
    }
    public String nameKey() { return "alvidor.race.sub." + id; }

    /** Значение конечности по ключу; нет значения → fallback. */
    public float limb(String part, float fallback) {
        Integer v = limbs == null ? null : limbs.get(part);
        // The Integer is widened to float: with limbs {"head": 50}, limb("head", 10) gives 50 and
        // limb("arm", 10) gives 10, as does any part when limbs is null.
        return v == null ? fallback : v;
    }

    // kenshi-скилл → наш KenshiSkill. Ключи без соответствия пропускаются.
    private static final java.util.Map<String, com.alvidor.skills.KenshiSkill> SKILL = new java.util.HashMap<>();
    static {
        // Table skill names missing from this map are silently dropped by skillTilt.
        SKILL.put("MELEE_ATTACK",  com.alvidor.skills.KenshiSkill.MELEE_ATTACK);
        SKILL.put("MELEE_DEFENCE", com.alvidor.skills.KenshiSkill.MELEE_DEFENCE);
        SKILL.put("TOUGHNESS",     com.alvidor.skills.KenshiSkill.TOUGHNESS);
        SKILL.put("STRENGTH",      com.alvidor.skills.KenshiSkill.STRENGTH);
        SKILL.put("ATHLETICS",     com.alvidor.skills.KenshiSkill.ATHLETICS);
        // Table names and KenshiSkill names differ here and in several entries below, e.g. DODGE
        // to AGILITY and MEDIC to FIELD_MEDIC.
        SKILL.put("DODGE",         com.alvidor.skills.KenshiSkill.AGILITY);
        SKILL.put("STEALTH",       com.alvidor.skills.KenshiSkill.STEALTH);
        SKILL.put("THIEVING",      com.alvidor.skills.KenshiSkill.THIEVERY);
        SKILL.put("LOCKPICKING",   com.alvidor.skills.KenshiSkill.LOCKPICKING);
        SKILL.put("ASSASSINATION", com.alvidor.skills.KenshiSkill.ASSASSINATION);
        SKILL.put("CROSSBOWS",     com.alvidor.skills.KenshiSkill.CROSSBOWS);
        SKILL.put("PERCEPTION",    com.alvidor.skills.KenshiSkill.PERCEPTION);
        SKILL.put("MEDIC",         com.alvidor.skills.KenshiSkill.FIELD_MEDIC);
        SKILL.put("ROBOTICS",      com.alvidor.skills.KenshiSkill.ROBOTICS);
        SKILL.put("LABOURING",     com.alvidor.skills.KenshiSkill.LABOURING);
        SKILL.put("ENGINEERING",   com.alvidor.skills.KenshiSkill.ENGINEERING);
        SKILL.put("SMITHING_WEAPON",  com.alvidor.skills.KenshiSkill.WEAPON_SMITHING);
        SKILL.put("SMITHING_ARMOUR",  com.alvidor.skills.KenshiSkill.ARMOUR_SMITHING);
        SKILL.put("COOKING",       com.alvidor.skills.KenshiSkill.COOKING);
        SKILL.put("TURRETS",       com.alvidor.skills.KenshiSkill.TURRETS);
        SKILL.put("MARTIALARTS",   com.alvidor.skills.KenshiSkill.MARTIAL_ARTS);
        SKILL.put("KATANAS",       com.alvidor.skills.KenshiSkill.KATANAS);
        SKILL.put("SABRES",        com.alvidor.skills.KenshiSkill.SABRES);
        SKILL.put("HACKERS",       com.alvidor.skills.KenshiSkill.HACKERS);
        SKILL.put("HEAVYWEAPONS",  com.alvidor.skills.KenshiSkill.HEAVY_WEAPONS);
        SKILL.put("BLUNT",         com.alvidor.skills.KenshiSkill.BLUNT_WEAPONS);
        SKILL.put("POLEARMS",      com.alvidor.skills.KenshiSkill.POLEARMS);
    }

    /** skill_modifiers расы как {KenshiSkill → -1/+1}: good = +1, bad = -1
     *  (bad перекрывает good). */
    public java.util.Map<com.alvidor.skills.KenshiSkill, Integer> skillTilt() {
        // A new EnumMap is built on each call, so callers may modify it; iteration follows skill
        // ordinal order.
        java.util.Map<com.alvidor.skills.KenshiSkill, Integer> m = new java.util.EnumMap<>(com.alvidor.skills.KenshiSkill.class);
        if (good != null) for (String s : good) {
            com.alvidor.skills.KenshiSkill k = SKILL.get(s);
            if (k != null) m.put(k, 1);
        }
        // Runs after the good list, so a skill named in both ends as -1: good [STRENGTH, DODGE]
        // with bad [DODGE] gives STRENGTH to 1 and AGILITY to -1.
        if (bad != null) for (String s : bad) {
            com.alvidor.skills.KenshiSkill k = SKILL.get(s);
            if (k != null) m.put(k, -1);
        }
        return m;
    }
}
