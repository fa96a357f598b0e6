package com.alvidor.war;

import com.alvidor.alife.Settlement;
import com.alvidor.alife.WorldSim;
import com.alvidor.alife.agent.March;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Перехват: отряд выходит навстречу чужому походу, пока тот собирается или
 * на марше. Игрок перехватывает походы на свои цели, гарнизоны NPC
 * ({@link #npcTick}) - набеги на свои города. Успеет ли перехватчик,
 * считается по пути и скорости цели.
 */
public final class Intercept {

	private Intercept() {}

	/** Дистанция контакта: ближе начинается встреча. */
	static final double CONTACT = 48;
	/** Период перехвата гарнизонами NPC, тиков (минута). */
	static final long NPC_PERIOD = 60 * 20;
	/** Дальше этого от города гарнизон набега не замечает. */
	static final double NPC_SIGHT = 1000;
	/** Перевес, который гарнизон набирает против набега. */
	static final double NPC_EDGE = 1.2;
	/** Какую долю гарнизона можно выслать - остальное прикрывает дом. */
	static final double NPC_SHARE = 0.7;
	/** Задержка на сбор отряда, тиков. */
	static final long MUSTER_TICKS = 200L;

	/**
	 * Ключ причины отказа в перехвате, или null, если перехват возможен.
	 */
	@Nullable
	public static String refusal(ServerLevel level, UUID owner, BlockPos beacon, Campaign.Target target) {
		Campaign t = target.campaign() == null ? null : CampaignData.get(level).byId(target.campaign());
		if (t == null || t.stage() == Stage.CLOSED) {
			return "alvidor.war.scout.gone";
		}
		PlayerFactionData pfd = PlayerFactionData.get(level);
		// свой поход: сравниваем по лидеру фракции
		if (t.owner != null && pfd.leaderOf(t.owner).equals(pfd.leaderOf(owner))) {
			return "alvidor.war.scout.own";
		}
		if (t.target.player() == null || !pfd.leaderOf(t.target.player()).equals(pfd.leaderOf(owner))) {
			// перехватывать можно только походы на свои цели
			return "alvidor.war.intercept.not_ours";
		}
		if (t.stage() != Stage.MARCH && t.stage() != Stage.MUSTER) {
			return "alvidor.war.scout.seen";
		}
		// beacon is where the interceptor starts, and MUSTER_TICKS is its time to gather.
		if (reachable(beacon.m_123341_(), beacon.m_123343_(), t, MUSTER_TICKS) == null) {
			return "alvidor.war.intercept.too_late";
		}
		return null;
	}

	/**
	 * Первая точка на пути цели, куда перехватчик успеет раньше неё, либо null.
	 *
	 * @param delay задержка перехватчика до выхода, тиков
	 */
	@Nullable
	static double[] reachable(double fromX, double fromZ, Campaign t, long delay) {
		// точки у самой цели (в её радиусе с запасом) не рассматриваются
		double radius = t.target.radius() + 16;
		March m = t.march;
		double left = m != null ? m.remaining() : Math.hypot(t.x - t.target.x(), t.z - t.target.z());
		// Points are sampled every 8 blocks and stop radius short of the target. If left is at
		// most radius, nothing is tried and null is returned.
		for (double s = 0; s <= left - radius; s += 8) {
			double[] p = m != null ? m.pointAhead(s) : lerp(t, s, left);
			// Target's arrival at distance s: s / speed, plus MUSTER_TICKS while it is still
			// mustering. At speed 0.1 and s 80 that is 800 ticks, or 1000 when mustering.
			double theirs = s / Stages.speed(t) + (t.stage() == Stage.MUSTER ? MUSTER_TICKS : 0);
			// Both sides use the target's speed, and the interceptor only has to get within
			// CONTACT. A point 248 away with delay 200 at speed 0.1 costs 200 + 200 / 0.1 = 2200.
			double ours = delay + Math.max(0, Math.hypot(p[0] - fromX, p[1] - fromZ) - CONTACT) / Stages.speed(t);
			if (ours <= theirs) {
				return p;
			}
		}
		return null;
	}

	// точка на прямой от кампании к её цели, если маршрута нет
	private static double[] lerp(Campaign t, double s, double len) {
		// A zero-length path yields the target point itself.
		double f = len <= 0 ? 1 : Math.min(1, s / len);
		return new double[] {t.x + (t.target.x() - t.x) * f, t.z + (t.target.z() - t.z) * f};
	}

	/** Перехватчик: гонится за походом-целью до встречи. */
	static final class Chase implements StageHandler {

		/** Лимит этапа погони. */
		@Override
		public long limit(ServerLevel level, Campaign c) {
			return Stages.chaseLimit(c, 1.0, 3.0);
		}

		@Override
		public StageHandler.Step tick(ServerLevel level, Campaign c, long now, long dt) {
			CampaignData data = CampaignData.get(level);
			Campaign t = c.target.campaign() == null ? null : data.byId(c.target.campaign());
			if (t == null || t.stage() == Stage.CLOSED || t.alive() == 0) {
				return new StageHandler.Step(Stage.HOMEWARD, "поход-цель пропал - домой");
			}
			if (t.stage() != Stage.MARCH && t.stage() != Stage.MUSTER) {
				// цель уже в бою или дошла - перехватывать нечего
				return new StageHandler.Step(Stage.HOMEWARD,
						t.stage() == Stage.MEET ? "цель уже в бою - домой" : "не догнали до стен - домой");
			}
			double d = Math.hypot(t.x - c.x, t.z - c.z);
			if (d <= CONTACT) {
				Meet.start(level, t, c);
				// Chase stays in this stage and Meet takes over.
				return null;                            // дальше решает встреча
			}
			// бежим в точку упреждения, а без неё - прямо к цели
			double[] p = reachable(c.x, c.z, t, 0L);
			double tx = p != null ? p[0] : t.x, tz = p != null ? p[1] : t.z;
			double dx = tx - c.x, dz = tz - c.z;
			double dd = Math.hypot(dx, dz);
			if (dd < 1e-6) {
				return null;
			}
			// The step is capped at the remaining distance so the chaser does not overshoot the
			// aim point.
			double step = Math.min(dd, Stages.speed(c) * dt);
			c.x += dx / dd * step;
			c.z += dz / dd * step;
			return null;
		}

		/** Не догнали за отведённое время - домой. */
		@Override
		public StageHandler.Step timeout(ServerLevel level, Campaign c, long now) {
			return new StageHandler.Step(Stage.HOMEWARD, "не догнали - домой");
		}
	}

	/** Перехват силами гарнизонов NPC: города выходят навстречу набегам на себя. */
	static void npcTick(ServerLevel level, CampaignData data) {
		if (!WarConfig.npcCampaigns()) {
			return;
		}
		// A copy is iterated, so campaigns created during the loop are not visited.
		for (Campaign c : new ArrayList<>(data.all())) {
			// только набеги на марше на города, в пределах видимости и без погони
			if (c.kind != Campaign.Kind.RAID || c.stage() != Stage.MARCH
					|| c.target.key().isEmpty() || c.target.player() != null
					|| Math.hypot(c.x - c.target.x(), c.z - c.target.z()) > NPC_SIGHT
					|| hunted(data, c)) {
				continue;
			}
			CitySites.City city = Targets.city(level, c.target.name());
			if (city == null) {
				continue;
			}
			// A failure for one city is logged and does not stop the others.
			try {
				npcGo(level, c, city);
			} catch (RuntimeException e) {
				WarLog.broken("перехват города " + city.name() + " не собран", e);
			}
		}
	}

	/** На один поход - один перехват. */
	private static boolean hunted(CampaignData data, Campaign c) {
		for (Campaign x : data.all()) {
			if (x.kind == Campaign.Kind.INTERCEPT && c.id.equals(x.target.campaign())) {
				return true;
			}
		}
		return Meet.of(data, c.id) != null; // или встреча уже идёт
	}

	/**
	 * Собирает и отправляет перехват от гарнизона города, если он успевает
	 * и набирает перевес над набегом.
	 */
	private static void npcGo(ServerLevel level, Campaign c, CitySites.City city) {
		FactionId fid = CityOwnership.currentFaction(level, city).toFactionId();
		if (fid == FactionId.NONE || fid == FactionId.PLAYER || !WarDoctrine.of(fid).intercepts()) {
			return;
		}
		// Only raids with no owner from the garrison's own faction are skipped.
		if (c.owner == null && fid.name().equals(c.faction)) {
			return; // набег NPC своей же фракции не перехватываем
		}
		double[] meet = reachable(city.cx(), city.cz(), c, MUSTER_TICKS);
		if (meet == null) {
			return; // не успеваем перехватить
		}
		// сила набега по телам из записей
		int enemy = 0;
		for (Fighter f : c.roster()) {
			KenshiMobBase m = Fold.phantom(level, f.body());
			if (m == null) {
				continue;
			}
			enemy += Intel.power(m);
			m.m_146870_();
		}
		WorldSim sim = WorldSim.get(level);
		Settlement s = sim.settlement(city);
		// из гарнизона выходит не больше доли NPC_SHARE
		int can = (int) Math.floor(s.guard * NPC_SHARE);
		if (can <= 0) {
			return;
		}
		// The seed depends only on the raid and the city, so the same pair draws the same levy.
		Random rng = new Random(c.id.getMostSignificantBits() ^ city.hashCode());
		List<Fighter> out = new ArrayList<>();
		int power = 0;
		for (KenshiMobBase m : Levy.bodies(level, city, fid, can, rng)) {
			// набираем до перевеса NPC_EDGE, лишние тела убираются
			if (power >= NPC_EDGE * enemy) {
				m.m_146870_();
				continue;
			}
			power += Intel.power(m);
			out.add(Levy.fighter(m));
		}
		// If enemy is 0, the first body already meets the edge and is discarded, so out stays
		// empty and no intercept is sent.
		if (power < NPC_EDGE * enemy || out.isEmpty()) {
			return;
		}
		// The target is the raid's current position with its id as the campaign link, which is
		// what hunted and Chase look up.
		Campaign.Target tgt = new Campaign.Target(c.target.name(), "", (int) c.x, 0, (int) c.z, 0, null, c.id);
		Muster.Result r = Muster.dispatchNpc(level, fid, Campaign.Kind.INTERCEPT,
				new Campaign.Origin(city.name(), city.cx(), city.flatY(), city.cz()), tgt,
				Campaign.Intent.LOOT, Campaign.Stance.RESOLUTE, out, new Cargo());
		if (!r.ok()) {
			return;
		}
		// ушедшие бойцы списываются с гарнизона
		sim.spendGuard(Settlement.key(city), out.size());
		WarLog.note(r.campaign(), city.name() + " вышел на перехват: " + out.size()
				+ " бойцов, сила " + power + " против " + enemy);
	}

	/**
	 * Выжившие возвращаются в гарнизон города-источника, не сверх его предела.
	 */
	static void backToGarrison(ServerLevel level, Campaign c) {
		CitySites.City city = Targets.city(level, c.origin.name());
		if (city == null) {
			return;
		}
		WorldSim sim = WorldSim.get(level);
		Settlement s = sim.settlement(city);
		// Capped at guardMax. A guard of 40 with max 50 and 15 survivors becomes 50.
		s.guard = Math.min(s.guardMax, s.guard + c.alive());
		sim.m_77762_();
	}
}
