package com.alvidor.trade;

import com.alvidor.alife.WorldSim;
import com.alvidor.city.CityRuleData;
import com.alvidor.city.Ruin;
import com.alvidor.war.siege.Besieged;
import com.alvidor.worldgen.city.CitySites;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-city PROSPERITY: 25-100. Only cities away from the baseline of 50 are
 * stored. Delivered supply raises it, it drifts back toward 50 on days with
 * no supply, and sieges and ruin push it down.
 */
public final class Prosperity extends SavedData {
	private static final String KEY = "kenshi_prosperity";

	/** Untouched cities are normal, and normal means 50. */
	public static final float BASE = 50f;
	/** Unsupplied cities are held at or above this. */
	public static final float FLOOR = 30f;
	/** Kats of supplied goods per point of gain. */
	static final float KATS_PER_POINT = 120f;
	/** The most one day's trade can add. */
	public static final float MAX_GAIN = 3f;
	/** Scales the daily drift back toward 50 when nothing was supplied. */
	public static final float DRIFT = 0.4f;

	private final Map<String, Float> value = new HashMap<>();
	/** Kats of goods that reached this city today, keyed by city key. */
	private final Map<String, Float> supplied = new HashMap<>();
	private long lastDay = -1;

	public static Prosperity get(ServerLevel level) {
		return level.m_7654_().m_129783_().m_8895_().m_164861_(
				Prosperity::load, Prosperity::new, KEY);
	}

	/**
	 * Cities with no stored entry read as BASE, so a missing key and a stored 50 mean the same.
	 */
	public float of(String cityKey) {
		return value.getOrDefault(cityKey, BASE);
	}

	/** A caravan delivered goods worth {@code kats} there; only city keys count. */
	public void supply(String cityKey, int kats) {
		// Zero or negative amounts and keys without the "city:" prefix are ignored.
		if (kats <= 0 || cityKey == null || !cityKey.startsWith("city:")) return;
		supplied.merge(cityKey, (float) kats, Float::sum);
		m_77762_();
	}

	// --- multipliers; each is 1.0 at a prosperity of 50 ---

	/** Tax multiplier for a city at prosperity {@code p}. */
	public static double taxMult(float p) {
		// This is 1.0 at 50. Over the range 25..100 it runs from 0.85 to 1.3.
		return 0.7 + 0.006 * p;
	}

	/** Hold cap multiplier for a city at prosperity {@code p}. */
	public static double capMult(float p) {
		// This is 1.0 at 50, 0.8 at 25 and 1.4 at 100.
		return 0.6 + 0.008 * p;
	}

	/** Ledger depth multiplier for a city at prosperity {@code p}. */
	public static double depthMult(float p) {
		// Same curve as capMult: 0.8 at 25, 1.0 at 50, 1.4 at 100.
		return 0.6 + 0.008 * p;
	}

	/** Once per in-game day: adds the gain from today's supply (capped at
	 *  MAX_GAIN), drifts toward 50 when nothing arrived, subtracts for a siege
	 *  or a ruin, clamps to 25..100 and holds unsupplied cities at FLOOR. */
	public void daily(ServerLevel level, long day) {
		// Repeat calls for one day do nothing. lastDay starts at -1, so the first call runs for
		// any day from 0 up.
		if (day == lastDay) return;
		lastDay = day;
		WorldSim.tdf();
		// Union of stored and supplied keys, so a city at baseline that was supplied today is
		// processed too.
		Set<String> keys = new HashSet<>(value.keySet());
		keys.addAll(supplied.keySet());
		for (String k : keys) {
			float p = of(k);
			// For example, 240 kats gives 2 points, and 360 kats or more hits the 3-point cap.
			float gain = Math.min(MAX_GAIN, supplied.getOrDefault(k, 0f) / KATS_PER_POINT);
			p += gain;
			// Drift closes 4% of the gap to 50, so 80 becomes 78.8 and 30 becomes 30.8. It runs
			// only when supply was under 1.2 kats.
			if (gain < 0.01f) p += (BASE - p) * DRIFT * 0.1f;
			CitySites.City c = WorldSim.cityByKey(level, k);
			if (c != null) {
				// A siege takes 1 point per day and a ruin takes 0.5; both can apply on the same
				// day.
				if (Besieged.under(level, new BlockPos(c.cx(), c.flatY(), c.cz()), c.radius())) p -= 1f;
				if (Ruin.ruined(CityRuleData.get(level).ruinOf(k))) p -= 0.5f;
			}
			p = Math.max(25f, Math.min(100f, p));
			// Only a city with no supply at all is lifted to FLOOR. A city with any supply can
			// stay as low as 25.
			if (p < FLOOR && gain <= 0) p = Math.max(p, FLOOR);
			// decayed back to baseline: forget the key
			if (Math.abs(p - BASE) < 0.05f) value.remove(k);
			else value.put(k, p);
		}
		// Cleared after the loop so each day's deliveries count once.
		supplied.clear();
		m_77762_();
	}

	@Override
	public CompoundTag m_7176_(CompoundTag tag) {
		CompoundTag v = new CompoundTag();
		CompoundTag s = new CompoundTag();
		value.forEach(v::m_128350_);
		// Supply not yet folded in by daily is saved too, so it survives a reload within the day.
		supplied.forEach(s::m_128350_);
		tag.m_128365_("v", v);
		tag.m_128365_("s", s);
		tag.m_128356_("day", lastDay);
		return tag;
	}

	public static Prosperity load(CompoundTag tag) {
		Prosperity p = new Prosperity();
		CompoundTag v = tag.m_128469_("v");
		CompoundTag s = tag.m_128469_("s");
		for (String k : v.m_128431_()) p.value.put(k, v.m_128457_(k));
		for (String k : s.m_128431_()) p.supplied.put(k, s.m_128457_(k));
		p.lastDay = tag.m_128454_("day");
		return p;
	}
}
