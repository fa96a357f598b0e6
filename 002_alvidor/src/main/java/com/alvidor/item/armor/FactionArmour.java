package com.alvidor.item.armor;

import com.alvidor.factions.FactionId;

/**
* Per-faction livery quirks for armour stats. A livery scales the first two
* stats and shifts the fourth, each clamped. A livery without a quirk leaves
* the values unchanged.
*/
public final class FactionArmour {

	private FactionArmour() {}

	/**
	 * Returns {@code [stat0Mult, stat1Mult, stat3Delta]} for a livery, or
	 * {@code null} when it has no tweak.
	 */
	private static float[] tweak(FactionId livery) {
		// Each call builds a fresh array, so no caller shares one. The clamps sit in adjust, not
		// here, so a large multiplier is still capped there.
		return switch (livery) {
			case HOLY_NATION, HOLY_NATION_OUTLAWS -> new float[]{1.04f, 1.00f, 0.02f};

			case UNITED_CITIES -> new float[]{1.00f, 1.03f, 0.00f};

			case TRADERS_GUILD -> new float[]{1.02f, 1.02f, 0.02f};

			case SECOND_EMPIRE, SKELETON_LEGION, SKELETON_KNIGHTS -> new float[]{1.05f, 1.03f, 0.03f};

			case SHEK_KINGDOM, BERSERKERS -> new float[]{0.97f, 1.05f, -0.03f};

			case NOMADS, DUST_BANDITS, SAND_NINJAS -> new float[]{0.97f, 0.98f, -0.04f};

			case MERCENARY_GUILD, BOUNTY_HUNTERS, MANHUNTERS, HOUNDS,
				TECH_HUNTERS, SLAVE_TRADERS, VALKYRIES, SLAVE_HUNTERS -> new float[]{1.02f, 1.00f, 0.00f};

			case GUTTERS, SKIN_BANDITS,  REAVERS, BLOODRAIDERS, GORRILLO_BANDITS, YABUTA_OUTLAWS, SWAMPERS,
				SCAVENGERS, REBEL_FARMERS, FISHER, BLACK_DOG, BAND_OF_BONES, STARVING_BANDITS, GRASS_PIRATES, SHRIEKING_BANDITS -> new float[]{0.96f, 0.97f, 0.00f};

			default -> null;
		};
	}

	/**
	 * @param stats  four armour stats: [0] and [1] are scaled, [2] is kept, [3] is shifted
	 * @param livery a {@link FactionId} name, or null/"" for none
	 * @return a new four-element array, or {@code stats} itself when no tweak applies
	 */
	public static float[] adjust(float[] stats, String livery) {
		// Returns the caller's own array untouched, so a caller must not assume it got a copy it
		// can modify.
		if (livery == null || livery.isEmpty()) return stats;
		var t = tweak(FactionId.fromString(livery));
		if (t == null) return stats;
		// stats[2] passes through and t[2] shifts stats[3]. Example: SECOND_EMPIRE on
		// stats[0]=0.88 gives 0.924, clamped to 0.9; stats[3]=0.99 gives 1.02, clamped to 1.
		return new float[]{
			Math.max(0f, Math.min(0.9f, stats[0] * t[0])),
			Math.max(0f, Math.min(0.8f, stats[1] * t[1])),
			stats[2],
			Math.max(0f, Math.min(1f, stats[3] + t[2]))
		};
	}
}
