package com.alvidor.skills;

/** skill lists for the core and the full skill panels. */
public final class SkillPanels {

    /**
     * CORE is also the first three entries of FULL. FULL leaves out martial arts, robotics and the
     * six weapon skills, 8 of the 23.
     */
    private SkillPanels() {}

    /** the 3 core skills. */
    public static final KenshiSkill[] CORE = {
            KenshiSkill.MELEE_ATTACK,
            KenshiSkill.MELEE_DEFENCE,
            KenshiSkill.TOUGHNESS,
    };

    /** the 15 skills shown on the full skills screen. */
    public static final KenshiSkill[] FULL = {
            KenshiSkill.MELEE_ATTACK,
            KenshiSkill.MELEE_DEFENCE,
            KenshiSkill.TOUGHNESS,
            KenshiSkill.STRENGTH,
            KenshiSkill.CROSSBOWS,
            KenshiSkill.PRECISION_SHOOTING,
            KenshiSkill.ATHLETICS,
            KenshiSkill.AGILITY,
            KenshiSkill.STEALTH,
            KenshiSkill.THIEVERY,
            KenshiSkill.LOCKPICKING,
            KenshiSkill.ASSASSINATION,
            KenshiSkill.FIELD_MEDIC,
            KenshiSkill.LABOURING,
            KenshiSkill.PERCEPTION,
    };
}
