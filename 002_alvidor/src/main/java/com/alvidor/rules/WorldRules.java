package com.alvidor.rules;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** World-scoped config rules read by the live code paths. Defaults are 1.0. */
public final class WorldRules extends SavedData {
	/**
	 * WorldRules.get stores the rules under this key. Renaming it makes existing worlds start
	 * again from the 1.0 defaults.
	 */
	private static final String SAVE_KEY = "alvidor_world_rules";

	public enum Rule {
		// gameplay govs
		XP("xp", 0.1f, 10.0f),
		DAMAGE_TO_PLAYERS("damage_players", 0.1f, 5.0f),
		DAMAGE_TO_MOBS("damage_mobs", 0.1f, 5.0f),
		// AI govs
		CITIZENS("citizens", 0.25f, 3.0f),
		GARRISON("garrison", 0.25f, 3.0f),
		PATROLS("patrols", 0.25f, 3.0f);

		public final String key;
		public final float min, max;
		Rule(String key, float min, float max) {
			this.key = key;
			this.min = min;
			this.max = max;
		}

		public static Rule byKey(String key) {
			for (Rule r : values()) if (r.key.equals(key)) return r;
			// An unknown key gives null, so callers must check before using the result.
			return null;
		}
	}

	/**
	 * Values are indexed by Rule ordinal, but saves use Rule.key, so reordering constants does not
	 * change what loads from disk.
	 */
	private final float[] levels = new float[Rule.values().length];

	private WorldRules() {
		Arrays.fill(this.levels, 1.0f);
	}

	/** Overworld data holds rules world-wide (one shared instance, server-owned). */
	public static WorldRules get(ServerLevel level) {
		return level.m_7654_().m_129783_().m_8895_()
				.m_164861_(WorldRules::load, WorldRules::new, SAVE_KEY);
	}

	public float get(Rule r) { return this.levels[r.ordinal()]; }

	public float set(Rule r, float value) {
		float old = this.levels[r.ordinal()];
		// The value is clamped into the rule's range, so set(XP, 50) stores 10.0. The level from
		// before this call is returned.
		this.levels[r.ordinal()] = Math.max(r.min, Math.min(r.max, value));
		this.m_77762_();
		return old;
	}

	/** The static accessor the live code paths call. */
	public static float of(ServerLevel level, Rule r) {
		return get(level).get(r);
	}

	/** Scale a base value by a GOV multiplier (min 1; non-positive bases pass through). */
	public static int scale(int base, float mult) {
		if (base <= 0) return base;
		// The result is rounded and then floored at 1: scale(3, 0.1f) gives 1 and scale(10, 2.5f)
		// gives 25. Zero and negative bases skip scaling.
		return Math.max(1, Math.round(base * mult));
	}

	/** Format a rule value to 2 decimals (locale-safe). */
	public static String fmt(float x) {
		// Locale.ROOT keeps a dot as the decimal separator whatever the server locale is.
		return String.format(Locale.ROOT, "%.2f", x);
	}

	@Override
	public CompoundTag m_7176_(CompoundTag tag) {
		for (Rule r : Rule.values()) tag.m_128350_(r.key, this.levels[r.ordinal()]);
		return tag;
	}

	private static WorldRules load(CompoundTag tag) {
		WorldRules w = new WorldRules();
		for (Rule r : Rule.values()) {
			// Keys missing from the tag keep 1.0, and loaded values are clamped again, so an
			// edited save stays inside each rule's range.
			if (tag.m_128441_(r.key)) w.levels[r.ordinal()] = Math.max(r.min, Math.min(r.max, tag.m_128457_(r.key)));
		}
		return w;
	}
}
