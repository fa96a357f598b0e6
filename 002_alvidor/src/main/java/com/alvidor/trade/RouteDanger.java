package com.alvidor.trade;

import com.alvidor.alife.Settlement;
import com.alvidor.alife.WorldSim;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.polity.Polity;
import com.alvidor.polity.PolityRef;
import com.alvidor.polity.treaty.Treaties;
import com.alvidor.war.Campaign;
import com.alvidor.war.CampaignData;
import com.alvidor.war.siege.Besieged;
import com.alvidor.worldgen.faction.FactionTerritory;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * The expected LOSS RATE of a caravan leg: the territory owner is sampled
 * along the straight line between the endpoints, and raid sieges and
 * drifter camps near the leg add to it.
 */
public final class RouteDanger {
	/**
	 * Static helpers only; no instances.
	 */
	private RouteDanger() {}

	/** Leg samples land this long apart. */
	public static final double STEP = 80;

	// base loss rate per territory
	static final double ALLY = 0.00, NEUTRAL = 0.06, ENEMY = 0.35, WAR = 0.60;
	static final double WILD = 0.28;

	/** Added per siege / per drifter camp near the route, within these ranges. */
	static final double SIEGE_ADD = 0.10, CAMP_ADD = 0.08;
	static final double CAMP_RANGE = 160, SIEGE_RANGE = 220;
	/** Cap on what sieges and camps add together. */
	static final double MAX_ADD = 0.30;

	/** One cause contributing to the danger, with its share. */
	public record Reason(String key, String arg, double value) {}

	/** {@code danger} 0..1; {@code raiders} is the faction holding the most
	 *  dangerous stretch, {@code tollCity} the settlement key of that stretch,
	 *  or null. */
	public record Result(double danger, List<Reason> reasons, FactionId raiders,
			@Nullable String tollCity) {
		/**
		 * Danger 0, no reasons, DUST_BANDITS as placeholder raiders and no toll city.
		 */
		public static final Result SAFE = new Result(0, List.of(), FactionId.DUST_BANDITS, null);
	}

	/** Safe when there is no terrain, no polity, or {@code home} is true. */
	public static Result of(ServerLevel level, BlockPos from, BlockPos to,
			@Nullable PolityRef me, boolean home) {
		var tdf = WorldSim.tdf();
		if (tdf == null || me == null || home) return Result.SAFE;
		// Length in the XZ plane only; height is ignored.
		double len = Math.hypot(to.m_123341_() - from.m_123341_(), to.m_123343_() - from.m_123343_());
		// One sample per 80 blocks, clamped to 1..40. A 200-block leg takes 3 samples; past 3200
		// blocks the samples lie further apart than STEP.
		int n = (int) Math.max(1, Math.min(40, Math.ceil(len / STEP)));

		double sum = 0; double worst = 0; FactionId raiders = FactionId.DUST_BANDITS; String tollCity = null;
		Map<String, double[]> byLand = new LinkedHashMap<>();
		for (int i = 0; i < n; i++) {
			// Samples sit at segment midpoints, so the endpoints themselves are never sampled:
			// with n = 3, t is 1/6, 1/2 and 5/6.
			double t = (i + 0.5) / n;
			int x = (int) Math.round(from.m_123341_() + (to.m_123341_() - from.m_123341_()) * t);
			int z = (int) Math.round(from.m_123343_() + (to.m_123343_() - from.m_123343_()) * t);
			var owner = FactionTerritory.ownerWithSourceAt(level, tdf, x, z);
			var wf = owner.faction();
			double d;
			String label;
			if (wf == WorldFaction.PLAYER_HELD) { d = ALLY; label = "own"; }
			else if (wf == WorldFaction.WILDERNESS || wf.toFactionId() == FactionId.NONE) { d = WILD; label = "wild"; }
			else {
				FactionId fid = wf.toFactionId();
				label = fid.name();
				// a trade treaty counts as allied, otherwise the relation tier decides
				var tier = Treaties.tradeBetween(
						level, me, PolityRef.npc(fid))
						? FactionManager.RelationTier.ALLY
						: Polity.tier(level, me, PolityRef.npc(fid));
				// A switch expression on the enum with no default, so a new tier will not compile
				// until it is given a rate.
				d = switch (tier) {
					case ALLY -> ALLY;
					case NEUTRAL -> NEUTRAL;
					case ENEMY -> ENEMY;
					case WAR -> WAR;
				};
			}
			sum += d;
			// Slot [0] holds this land's share of the average, so the shares sum to sum / n. Slot
			// [1] counts its samples.
			byLand.computeIfAbsent(label, k -> new double[2])[0] += d / n;
			byLand.get(label)[1]++;
			// remember who holds the worst stretch and which city it belongs to
			if (d > worst && !label.equals("own") && !label.equals("wild")) {
				worst = d;
				raiders = wf.toFactionId();
				tollCity = owner.source() != null ? Settlement.key(owner.source()) : null;
			}
		}
		List<Reason> reasons = new ArrayList<>();
		byLand.forEach((k, v) -> {
			// Shares of 0.005 or less are left out of reasons but still count in danger.
			if (v[0] > 0.005) reasons.add(new Reason(k.equals("wild") ? "wild" : "land",
					k.equals("wild") ? "" : k, v[0]));
		});

		// raid campaigns sitting at their target and unruined drifter camps near the leg
		double add = 0; int sieges = 0, camps = 0;
		for (var c : CampaignData.get(level).all()) {
			if (c.kind == Campaign.Kind.RAID && Besieged.atTarget(c.stage())
					&& near(from, to, c.target.x(), c.target.z(), SIEGE_RANGE)) sieges++;
		}
		for (var camp : WorldSim.get(level).camps()) {
			if (!camp.ruined && near(from, to, camp.x, camp.z, CAMP_RANGE)) camps++;
		}
		// Sieges count up to 2 (0.20) and camps up to 3 (0.24). The reasons carry these amounts
		// before the MAX_ADD cap.
		if (sieges > 0) { add += SIEGE_ADD * Math.min(2, sieges); reasons.add(new Reason("siege", String.valueOf(sieges), SIEGE_ADD * Math.min(2, sieges))); }
		if (camps > 0) { add += CAMP_ADD * Math.min(3, camps); reasons.add(new Reason("camp", String.valueOf(camps), CAMP_ADD * Math.min(3, camps))); }

		// For example, an all-enemy leg with 2 sieges and 3 camps gives 0.35 + min(0.30, 0.44) =
		// 0.65.
		double danger = Math.min(1.0, sum / n + Math.min(MAX_ADD, add));
		// Highest value first.
		reasons.sort((a, b) -> Double.compare(b.value(), a.value()));
		return new Result(danger, reasons, raiders, tollCity);
	}

	/**
	 * True when (x, z) lies within r of the segment from-to in the XZ plane. The point is
	 * projected onto the line with t clamped to 0..1, and a zero-length leg measures from from.
	 */
	static boolean near(BlockPos from, BlockPos to, double x, double z, double r) {
		double ax = from.m_123341_(), az = from.m_123343_(), bx = to.m_123341_(), bz = to.m_123343_();
		double dx = bx - ax, dz = bz - az;
		double l2 = dx * dx + dz * dz;
		double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - ax) * dx + (z - az) * dz) / l2));
		return Math.hypot(x - (ax + t * dx), z - (az + t * dz)) <= r;
	}
}
