package com.alvidor.item.armor;

import com.google.gson.JsonObject;
import com.alvidor.skills.KenshiSkill;

import javax.annotation.Nullable;

/**
 * Modifiers carried by one piece of equipment.
 *
 * <p>The multipliers ({@link #athletics}, {@link #stealth}, {@link #combatSpeed}) are neutral at
 * {@code 1f}; the additive fields (combat skill, weather, stigma) are neutral at zero.
 * {@link #skills} holds per-skill levels indexed by {@link KenshiSkill} ordinal, or is
 * {@code null} when the piece carries none.
 */
public record GearMods(float athletics, float stealth, int combatSkill, float combatSpeed, float weather, int stigma,
		@Nullable int[] skills, boolean clearEyes) {

	/** The neutral contribution: every field at its identity, nothing to apply. */
	public static final GearMods NONE = new GearMods(1f, 1f, 0, 1f, 0f, 0, null, false);

	public GearMods(float athletics, float stealth, int combatSkill, float combatSpeed,
					float weather, int stigma) {
		// Leaves skills null and clearEyes off, so isNone still holds when the six given values
		// are neutral.
		this(athletics, stealth, combatSkill, combatSpeed, weather, stigma, null, false);
	}

	/** True when every field is at its neutral value: neutral multipliers, zero
	 *  additive fields, no skills, and clear eyes off. */
	public boolean isNone() {
		// Exact float equality: a parsed 1.0 counts as neutral, but a computed value near 1 does
		// not. A zeroed skills array is not null, so it is not neutral either.
		return athletics == 1f && stealth == 1f && combatSkill == 0 && combatSpeed == 1f
				&& weather == 0f && stigma == 0 && skills == null && !clearEyes;
	}

	/** One skill's level from this contribution (0 when it carries none). */
	public int skill(KenshiSkill s) {
		// Relies on the array being at least KenshiSkill.COUNT long, as of() builds it.
		return skills == null ? 0 : skills[s.ordinal()];
	}

	/** Parse a gear JSON object into a contribution. A field the object omits takes its
	 *  neutral default. {@code null} collapses to {@link #NONE}. */
	public static GearMods of(@Nullable JsonObject json) {
		if (json == null) return NONE;
		// null unless the JSON actually carries a "skills" map
		int[] skills = null;
		if (json.has("skills")) {
			// Skills missing from the map stay 0. An empty "skills" map still yields a non-null
			// array, which makes isNone false.
			skills = new int[KenshiSkill.COUNT];
			for (var e : json.getAsJsonObject("skills").entrySet()) {
				// Enum.valueOf throws on an unknown key, so one bad skill name fails the whole
				// parse.
				skills[KenshiSkill.valueOf(e.getKey()).ordinal()] = e.getValue().getAsInt();
			}
		}
		return new GearMods(
			f(json, "athletics", 1f), f(json, "stealth", 1f),
			json.has("combat_skill") ? json.get("combat_skill").getAsInt() : 0, f(json, "combat_speed", 1f),
			f(json, "weather", 0f), json.has("stigma") ? json.get("stigma").getAsInt() : 0, skills,
			json.has("clear_eyes") && json.get("clear_eyes").getAsBoolean());
	}

	private static float f(JsonObject j, String key, float dflt) {
		// A key that is present with a non-numeric value throws instead of falling back to dflt.
		return j.has(key) ? j.get(key).getAsFloat() : dflt;
	}
}
