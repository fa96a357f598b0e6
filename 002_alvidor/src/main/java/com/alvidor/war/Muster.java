package com.alvidor.war;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.polity.Polity;
import com.alvidor.polity.treaty.Treaties;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.SquadEnlist;
import com.alvidor.squad.network.SquadSyncHelper;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryData;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Mustering of campaigns: the player's column from the beacon, NPC campaigns and city levies.
 * Checks who may command, which squads may march and whether the target is allowed, then
 * creates the campaign and starts it in the {@link Stage#MUSTER} stage.
 */
public final class Muster {

	private Muster() {}

	/** A player's muster order. */
	public record Request(Campaign.Kind kind, List<UUID> squads, Campaign.Target target,
			Campaign.Intent intent, Campaign.Stance stance, List<ItemStack> train) {}

	/**
	 * A dispatch's outcome - the campaign on success, otherwise the lang key to show the player.
	 */
	public record Result(@Nullable Campaign campaign, String reasonKey, Object[] args) {
		public boolean ok() {
			return campaign != null;
		}

		static Result refuse(String key, Object... args) {
			return new Result(null, key, args);
		}
	}

	/**
	 * Is this body fit to leave the homestead with? Alive, not imprisoned, not down or carried,
	 * not carrying anyone, and within the beacon's radius. Radius is the beacon's, from
	 * {@link Territories#beaconRadius}; the caller resolves it once for the batch.
	 * Null when fit; otherwise the reason to show.
	 */
	@Nullable
	public static String unfit(KenshiMobBase m, BlockPos beacon, int radius) {
		// The checks run in this order, so a body that fails several shows the first reason: dead,
		// then captive, then down or carried, then carrying, then away.
		if (!m.m_6084_() || m.m_21224_()) return "alvidor.war.refuse.dead";
		if (m.isImprisoned()) return "alvidor.war.refuse.captive";
		if (m.isDown() || m.getCarrierId() >= 0) return "alvidor.war.refuse.down";
		if (m.isCarryingSomeone()) return "alvidor.war.refuse.carrying";
		// This is a square around the beacon, not a circle, and height is never checked. Each axis
		// gets half a block of slack: radius 16 at beacon x=100 accepts x from 83.5 to 116.5.
		if (Math.abs(m.m_20185_() - beacon.m_123341_()) > radius + 0.5
				|| Math.abs(m.m_20189_() - beacon.m_123343_()) > radius + 0.5)
			return "alvidor.war.refuse.away";
		return null;
	}

	/**
	 * What turning up at the beacon yields - the squads, their fit bodies with each body's
	 * home squad, and the reason to refuse the whole march. {@link #ok()} is the only test a
	 * caller makes.
	 */
	public record Taken(List<Squad> squads, List<KenshiMobBase> bodies, List<UUID> homeOf,
			String reasonKey, Object[] args) {
		/**
		 * Success is signalled only by an empty reason key, so every successful Taken must be
		 * built with "".
		 */
		public boolean ok() {
			return reasonKey.isEmpty();
		}
	}

	/**
	 * Squads to body list for {@link #dispatch}. Every member of every chosen squad must be
	 * loaded in this level and fit to march, otherwise the whole muster is refused.
	 */
	public static Taken takeSquads(ServerLevel level, UUID owner, BlockPos beacon, List<UUID> ids) {
		PlayerSquadData psd = PlayerSquadData.get(level);
		int radius = Territories.beaconRadius(level, owner);
		List<Squad> squads = new ArrayList<>();
		List<KenshiMobBase> bodies = new ArrayList<>();
		List<UUID> homeOf = new ArrayList<>();
		for (UUID sid : ids) {
			Squad s = psd.findSquad(owner, sid);
			// Unknown ids are skipped. A squad named twice in the request is taken once.
			if (s == null || squads.contains(s)) continue;
			// One squad that is out or folded refuses the whole muster, not just that squad.
			if (s.onCampaign()) return refusedTaken("alvidor.war.refuse.squad_out", s.getName());
			if (s.isFolded()) return refusedTaken("alvidor.war.refuse.squad_folded", s.getName());
			for (UUID mid : s.getMembers()) {
				// A body listed in two chosen squads is taken once, under the first squad's id.
				if (bodies.stream().anyMatch(b -> b.m_20148_().equals(mid))) continue;
				KenshiMobBase m = SquadEnlist.loadedBody(level.m_7654_(), mid);
				// One member missing from this level refuses the whole muster.
				if (m == null || m.m_9236_() != level) return refusedTaken("alvidor.war.refuse.absent", s.getName());
				String why = unfit(m, beacon, radius);
				if (why != null) return refusedTaken(why, m.m_7755_().getString());
				// bodies and homeOf are parallel lists: index i of each belongs to the same body.
				// dispatch pairs them by index.
				bodies.add(m);
				homeOf.add(s.getId());
			}
			squads.add(s);
		}
		// Reached when no requested id matched a usable squad, or when every chosen squad was
		// empty.
		if (bodies.isEmpty()) return refusedTaken("alvidor.war.refuse.no_troops");
		return new Taken(squads, bodies, homeOf, "", new Object[0]);
	}

	private static Taken refusedTaken(String key, Object... args) {
		return new Taken(List.of(), List.of(), List.of(), key, args);
	}

	/** Form a column from a player's muster order. */
	public static Result dispatch(ServerLevel level, UUID owner, Request r) {
		BlockPos beacon = TerritoryData.get(level).beaconOf(owner);
		if (beacon == null) return Result.refuse("alvidor.war.refuse.no_beacon");
		if (!PlayerFactionData.get(level).mayCommand(owner))
			return Result.refuse("alvidor.war.refuse.rank");
		// This counts every entry in the request, including those the filter below later drops.
		if (r.train().size() > 27) return Result.refuse("alvidor.war.refuse.train_full");
		// intercepts have their own target rules; every other kind uses the common ones
		String bad = r.kind() == Campaign.Kind.INTERCEPT
				? Intercept.refusal(level, owner, beacon, r.target())
				: Targets.refusal(level, owner, beacon, r.intent(), r.target());
		if (bad != null) return Result.refuse(bad, r.target().name());

		PlayerSquadData psd = PlayerSquadData.get(level);
		// Every refusal above and here happens before anything is changed, so a refused order
		// leaves no trace.
		Taken taken = takeSquads(level, owner, beacon, r.squads());
		if (!taken.ok()) return Result.refuse(taken.reasonKey(), taken.args());
		List<Squad> squads = taken.squads();
		List<KenshiMobBase> bodies = taken.bodies();
		List<UUID> homeOf = taken.homeOf();

		Cargo cargo = new Cargo();
		for (ItemStack s : r.train())
			if (!s.m_41619_()) cargo.train().add(s.m_41777_());
		Supply.distribute(bodies, cargo);

		Campaign c = new Campaign(UUID.randomUUID(), r.kind(), owner,
				com.alvidor.factions.FactionId.PLAYER.name(), r.intent(), r.stance(),
				new Campaign.Origin(TerritoryData.get(level).cityNameOf(owner),
						beacon.m_123341_(), beacon.m_123342_(), beacon.m_123343_()),
				r.target(), cargo, bodies.size());
		// This relies on bodies and homeOf staying index-aligned.
		for (int i = 0; i < bodies.size(); i++) c.enlist(Fold.fold(bodies.get(i), homeOf.get(i)));
		for (Squad s : squads) {
			// Marking the squad stops it from being mustered again and keeps it out of the scout
			// pool.
			s.campaign(c.id);
			c.squads().add(s.getId());
		}
		psd.m_77762_();
		CampaignData data = CampaignData.get(level);
		Campaigns.inheritPace(data, c);
		data.add(c);
		Campaigns.advance(level, data, c, Stage.MUSTER,
				"сбор у маяка: " + c.kind + ", " + c.intent + ", " + c.stance);
		// Called only after the campaign is stored and advanced. Only raids declare anything.
		declareWar(level, owner, c);
		ServerPlayer sp = level.m_7654_().m_6846_().m_11259_(owner);
		// The squad view is pushed only when the owner is online.
		if (sp != null) SquadSyncHelper.syncToPlayer(sp);
		return new Result(c, "", new Object[0]);
	}

	/**
	 * A raid declares war: on the target player's polity, or on the NPC faction that currently
	 * holds the target city.
	 */
	private static void declareWar(ServerLevel level, UUID owner, Campaign c) {
		if (c.kind == Campaign.Kind.RAID && c.target.player() != null)
			Treaties.onWar(level, Polity.of(level, owner), Polity.of(level, c.target.player()),
					new BlockPos(c.target.x(), c.target.y(), c.target.z()));
		// a raid on a city held by an NPC faction is a war with that faction
		if (c.kind == Campaign.Kind.RAID && c.target.player() == null && !c.target.key().isEmpty()) {
			CitySites.City city = Targets.city(level, c.target.name());
			if (city == null) return;
			com.alvidor.factions.FactionId victim = CityOwnership.currentFaction(level, city).toFactionId();
			// A city held by no faction, or by the player faction, declares nothing.
			if (victim != com.alvidor.factions.FactionId.NONE && victim != com.alvidor.factions.FactionId.PLAYER)
				com.alvidor.factions.FactionManager.get(level).declareRaidWar(owner, victim);
		}
	}

	/** is the target a player or a city held by a player */
	static boolean playerHeld(ServerLevel level, Campaign.Target target) {
		if (target.player() != null) return true;
		// An empty key means the target is not a city.
		CitySites.City city = target.key().isEmpty() ? null : Targets.city(level, target.name());
		return city != null && CityOwnership.playerHolderOf(level, city) != null;
	}

	/**
	 * The muster for a campaign launched by an NPC faction. Gates: the off-switch, the offline
	 * rule for player targets, at least one fighter. No beacon check - the column marches from
	 * the given origin.
	 */
	public static Result dispatchNpc(ServerLevel level, com.alvidor.factions.FactionId faction,
			Campaign.Kind kind, Campaign.Origin origin, Campaign.Target target,
			Campaign.Intent intent, Campaign.Stance stance, List<Fighter> fighters, Cargo cargo) {
		if (!WarConfig.npcCampaigns()) return Result.refuse("alvidor.war.refuse.npc_off");
		// The offline rule applies only to a named player target. A player-held city with no
		// player set is not gated here.
		if (target.player() != null && !OfflineRule.npcMayMarchOn(level, target.player()))
			return Result.refuse("alvidor.war.refuse.target_offline", target.name());
		if (fighters.isEmpty()) return Result.refuse("alvidor.war.refuse.no_troops");
		// NPCs do not capture player-held targets; they loot them instead
		if (intent == Campaign.Intent.CAPTURE && playerHeld(level, target))
			intent = Campaign.Intent.LOOT;
		// NPC campaigns have no owner UUID.
		Campaign c = new Campaign(UUID.randomUUID(), kind, null, faction.name(), intent, stance,
				origin, target, cargo, fighters.size());
		for (Fighter f : fighters) c.enlist(f);
		CampaignData data = CampaignData.get(level);
		Campaigns.inheritPace(data, c);
		data.add(c);
		Campaigns.advance(level, data, c, Stage.MUSTER,
				"сбор в " + origin.name() + ": " + kind + ", " + intent);
		return new Result(c, "", new Object[0]);
	}

	/** muster stage: the column marches out on its first tick */
	static final class Gather implements StageHandler {
		@Override public long limit(ServerLevel level, Campaign c) { return 200; }
		/**
		 * The column always leaves on its first tick. The 200-tick limit is only a backstop, and
		 * timeout yields the same step.
		 */
		@Override public StageHandler.Step tick(ServerLevel level, Campaign c, long now, long dt) {
			return new StageHandler.Step(Stage.MARCH, "выступили");
		}
		@Override public StageHandler.Step timeout(ServerLevel level, Campaign c, long now) {
			return new StageHandler.Step(Stage.MARCH, "выступили");
		}
	}

	/**
	 * A levy raised in a city: a resolute raid marching from the city itself, with no beacon
	 * gate and no train.
	 */
	public static Result dispatchLevy(ServerLevel level, UUID leader, CitySites.City origin,
			Campaign.Target target, Campaign.Intent intent, List<Fighter> fighters) {
		// Levies skip the beacon, rank and offline checks. Targets are judged from the city centre
		// at its flat height.
		if (fighters.isEmpty()) return Result.refuse("alvidor.war.refuse.no_troops");
		String why = Targets.refusal(level, leader,
				new BlockPos(origin.cx(), origin.flatY(), origin.cz()), intent, target);
		if (why != null) return Result.refuse(why, target.name());
		Campaign c = new Campaign(UUID.randomUUID(), Campaign.Kind.RAID, leader,
				com.alvidor.factions.FactionId.PLAYER.name(), intent, Campaign.Stance.RESOLUTE,
				new Campaign.Origin(origin.name(), origin.cx(), origin.flatY(), origin.cz()),
				target, new Cargo(), fighters.size());
		for (Fighter f : fighters) c.enlist(f);
		c.levy = true;
		// Unlike the other musters, a levy does not call inheritPace.
		CampaignData data = CampaignData.get(level);
		data.add(c);
		Campaigns.advance(level, data, c, Stage.MUSTER,
				"ополчение " + origin.name() + ": " + intent);
		return new Result(c, "", new Object[0]);
	}
}
