package com.alvidor.war;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.SquadEnlist;
import com.alvidor.squad.network.SquadSyncHelper;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Reconnaissance as its own campaign kind: a single scout chases another campaign on the road,
 * gathers intel on it once within sight, and heads home. The best scout among the owner's home
 * squads is sent.
 */
public final class Scout {

	/** the scout's pace factor */
	static final double PACE = 2.0;

	private Scout() {}

	/** dispatch a scout after the target campaign - same result shape as the other muster handlers */
	public static Muster.Result dispatch(ServerLevel level, UUID owner, UUID targetId) {
		BlockPos beacon = TerritoryData.get(level).beaconOf(owner);
		if (beacon == null) return Muster.Result.refuse("alvidor.war.refuse.no_beacon");
		if (!PlayerFactionData.get(level).mayCommand(owner))
			return Muster.Result.refuse("alvidor.war.refuse.rank");
		CampaignData data = CampaignData.get(level);
		Campaign t = data.byId(targetId);
		// An unknown id and a closed campaign both count as gone.
		if (t == null || t.stage() == Stage.CLOSED) return Muster.Result.refuse("alvidor.war.scout.gone");
		// no scouting our own campaigns
		if (owner.equals(t.owner)) return Muster.Result.refuse("alvidor.war.scout.own");
		// only campaigns still mustering or on the road can be scouted
		if (!t.stage().onRoad() && t.stage() != Stage.MUSTER)
			return Muster.Result.refuse("alvidor.war.scout.seen");
		// one scout per target campaign
		for (Campaign c : data.ofOwner(owner))
			if (c.kind == Campaign.Kind.SCOUT && targetId.equals(c.target.campaign()))
				return Muster.Result.refuse("alvidor.war.scout.already");

		// the best of the home squads by scouting skill
		KenshiMobBase best = null;
		UUID bestSquad = null;
		int bestSkill = -1;
		for (Candidate cand : home(level, owner, beacon)) {
			int s = Intel.scoutSkill(cand.body());
			// The strict comparison keeps the first of equally skilled scouts. Starting at -1 lets
			// a skill of 0 still be picked.
			if (s > bestSkill) { best = cand.body(); bestSquad = cand.squad(); bestSkill = s; }
		}
		if (best == null) return Muster.Result.refuse("alvidor.war.refuse.no_troops");

		Campaign c = new Campaign(UUID.randomUUID(), Campaign.Kind.SCOUT, owner,
				FactionId.PLAYER.name(), Campaign.Intent.LOOT, Campaign.Stance.CAREFUL,
				new Campaign.Origin(TerritoryData.get(level).cityNameOf(owner),
						beacon.m_123341_(), beacon.m_123342_(), beacon.m_123343_()),
				// the target is the other campaign: its current x/z and its id
				new Campaign.Target(t.target.name(), "", (int) t.x, 0, (int) t.z, 0, null, t.id),
				new Cargo(), 1);
		c.enlist(Fold.fold(best, bestSquad));
		Campaigns.inheritPace(data, c);
		data.add(c);
		Campaigns.advance(level, data, c, Stage.MUSTER,
				"разведчик к походу " + WarLog.shortId(t));
		ServerPlayer sp = level.m_7654_().m_6846_().m_11259_(owner);
		if (sp != null) SquadSyncHelper.syncToPlayer(sp);
		return new Muster.Result(c, "", new Object[0]);
	}

	/** one candidate scout and the squad he goes home to */
	record Candidate(KenshiMobBase body, UUID squad) {}

	/** free home bodies - loaded in this level, not held by a campaign, and fit to muster */
	static List<Candidate> home(ServerLevel level, UUID owner, BlockPos beacon) {
		List<Candidate> out = new ArrayList<>();
		// beacon radius, resolved once per call
		int radius = Territories.beaconRadius(level, owner);
		for (Squad s : PlayerSquadData.get(level).getSquads(owner)) {
			// Only squads at home and unfolded supply candidates.
			if (s.onCampaign() || s.isFolded()) continue; // a folded squad is not a scout
			for (UUID mid : s.getMembers()) {
				KenshiMobBase m = SquadEnlist.loadedBody(level.m_7654_(), mid);
				if (m == null || m.m_9236_() != level) continue;
				// A body can stay in a home squad while a campaign holds it, so each one is
				// checked.
				if (CampaignData.get(level).holding(mid) != null) continue; // already held by a campaign
				// the same fitness test the columns face
				if (Muster.unfit(m, beacon, radius) != null) continue;
				out.add(new Candidate(m, s.getId()));
			}
		}
		return out;
	}

	/**
	 * The chase: move toward the target campaign until within {@link #SIGHT}, then report.
	 * If the target campaign is gone or closed, head home.
	 */
	static final class Pursuit implements StageHandler {
		@Override
		public long limit(ServerLevel level, Campaign c) { return Stages.chaseLimit(c, 2.0, 4.0); }

		@Override
		public StageHandler.Step tick(ServerLevel level, Campaign c, long now, long dt) {
			Campaign t = CampaignData.get(level).byId(c.target.campaign());
			// This also covers a target that closes mid-chase.
			if (t == null || t.stage() == Stage.CLOSED)
				return new StageHandler.Step(Stage.HOMEWARD, "поход-цель пропал - домой");
			// The target's position is re-read every tick, so the scout follows a moving column.
			double dx = t.x - c.x, dz = t.z - c.z;
			double d = Math.hypot(dx, dz);
			// Reporting first means d is over 48 below, so the division never hits zero.
			if (d <= SIGHT) return report(level, c, t);
			// The step is capped at d so the scout never overshoots. Pace 2 with dt 20 moves 4.8
			// blocks.
			double step = Math.min(d, Stages.pace(c) * 0.12 * dt);
			c.x += dx / d * step;
			c.z += dz / d * step;
			return null;
		}

		@Override
		public StageHandler.Step timeout(ServerLevel level, Campaign c, long now) {
			return new StageHandler.Step(Stage.HOMEWARD, "не догнал - домой");
		}
	}

	/** distance at which the scout can read the target */
	static final double SIGHT = 48;

	/** close enough - gather intel on the target and head home */
	private static StageHandler.Step report(ServerLevel level, Campaign c, Campaign t) {
		// A scout campaign enlists exactly one fighter.
		Fighter f = c.roster().get(0);
		// the owner's bodies still at home, for the intel read
		List<KenshiMobBase> home = new ArrayList<>();
		// The home pool is rebuilt at report time, so bodies that left since dispatch are
		// excluded.
		for (Candidate cand : home(level, c.owner, new BlockPos(c.origin.x(), c.origin.y(), c.origin.z())))
			home.add(cand.body());
		// Intel is stored whether or not the owner is online to see the message.
		CampaignData.get(level).putIntel(c.owner, Intel.gather(level, t, home));
		ServerPlayer sp = Campaigns.ownerOnline(level, c);
		if (sp != null)
			sp.m_5661_(Component.m_237110_("alvidor.war.scout.done",
					new Object[]{f.name, t.target.name()}), false);
		return new StageHandler.Step(Stage.HOMEWARD, "сведения собраны");
	}
}
