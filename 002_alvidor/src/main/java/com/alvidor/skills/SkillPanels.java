package com.alvidor.skills;

/** Single source of truth for which skills appear on which panel. */
public final class SkillPanels {
	private SkillPanels() {}

	/** The core subset. */
	public static final KenshiSkill[] CORE = {
			KenshiSkill.MELEE_ATTACK, KenshiSkill.MELEE_DEFENCE, KenshiSkill.TOUGHNESS };

	/** The full panel roster. */
	public static final KenshiSkill[] FULL = {
			KenshiSkill.MELEE_ATTACK, KenshiSkill.MELEE_DEFENCE, KenshiSkill.TOUGHNESS,
			KenshiSkill.STRENGTH, KenshiSkill.CROSSBOWS, KenshiSkill.PRECISION_SHOOTING,
			KenshiSkill.ATHLETICS, KenshiSkill.AGILITY,
			KenshiSkill.STEALTH, KenshiSkill.THIEVERY, KenshiSkill.LOCKPICKING, KenshiSkill.ASSASSINATION,
			KenshiSkill.FIELD_MEDIC, KenshiSkill.LABOURING, KenshiSkill.PERCEPTION,
			KenshiSkill.TURRETS, KenshiSkill.WEAPON_SMITHING, KenshiSkill.ARMOUR_SMITHING,
			KenshiSkill.ENGINEERING, KenshiSkill.COOKING, KenshiSkill.RIDING};
}
