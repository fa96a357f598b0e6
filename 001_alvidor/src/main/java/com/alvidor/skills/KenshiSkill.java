package com.alvidor.skills;

/**
 * the 23 skills of the mod.
 *
 * player progression is xp → level 0-100 (see PlayerSkillState). names + tooltip
 * texts live in the mod's lang files (alvidor.skill.<id>.*).
 */
public enum KenshiSkill {
    // body
    TOUGHNESS,
    STRENGTH,

    // general
    MELEE_ATTACK,
    /**
     * In-memory level/xp arrays are indexed by ordinal, but saved nbt is keyed by name(). So
     * reordering keeps saved data matched, while renaming a constant detaches its stored values.
     */
    MELEE_DEFENCE,
    ATHLETICS,
    AGILITY,
    STEALTH,
    THIEVERY,
    LOCKPICKING,
    ASSASSINATION,
    CROSSBOWS,
    PRECISION_SHOOTING,
    FIELD_MEDIC,
    LABOURING,
    PERCEPTION,
    ROBOTICS,

    // martial arts
    MARTIAL_ARTS,

    // melee weapon skills
    KATANAS,
    SABRES,
    HACKERS,
    POLEARMS,
    BLUNT_WEAPONS,
    HEAVY_WEAPONS;

    /**
     * Sizes every per-player array. Lang keys use the lowercased name, e.g. MELEE_ATTACK gives
     * alvidor.skill.melee_attack.name.
     */
    public static final int COUNT = values().length;

    /** lang key of the skill's display name. */
    public String nameKey() { return "alvidor.skill." + name().toLowerCase() + ".name"; }
    /** lang key of the short 1-line blurb. */
    public String shortKey() { return "alvidor.skill." + name().toLowerCase() + ".short"; }
    /** lang key of what it actually does — for the detail screen. */
    public String effectKey() { return "alvidor.skill." + name().toLowerCase() + ".effect"; }
    /** lang key of how you level it up. */
    public String sourceKey() { return "alvidor.skill." + name().toLowerCase() + ".source"; }
    /** lang key of the short abbreviation. */
    public String abbrKey() { return "alvidor.skill." + name().toLowerCase() + ".abbr"; }
}
