package com.alvidor.war;

import com.alvidor.alife.Settlement;
import com.alvidor.alife.WorldSim;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.item.KenshiItems;
import com.alvidor.limbo.RaceLimboData;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Сценарная кампания: Святая Нация идёт набегом на Хаб.
 *
 * Запускается один раз на мир. Флажок {@link CampaignData#hubOpening} ставится
 * после попытки запуска в любом случае - и при успехе, и при отказе; причина
 * отказа уходит в {@link WarLog}.
 */
public final class HubOpening {

	private HubOpening() {}

	static final String HUB = "The Hub";
	static final String ORIGIN = "Stack";
	/** Численность сценарной колонны. */
	static final int TROOPS = 80;
	/**
	 * Расстояние от Хаба, на котором колонна ставится на старт - на прямой от
	 * Хаба к городу-источнику.
	 */
	static final int STAGING = 220;

	static final int TREBUCHETS = 4;
	static final int ONAGERS = 6;
	static final int SCORPIONS = 4;
	/** Число осадных машин в обозе. */
	static int machines() {
		// 4 + 6 + 4 = 14 machines.
		return TREBUCHETS + ONAGERS + SCORPIONS;
	}

	/** Обоз сценарной колонны: машины и снаряды к ним. */
	static Cargo cargo() {
		Cargo c = new Cargo();
		c.train().add(new ItemStack(KenshiItems.CATAPULT_HEAVY.get(), TREBUCHETS));
		c.train().add(new ItemStack(KenshiItems.CATAPULT.get(), ONAGERS));
		c.train().add(new ItemStack(KenshiItems.CATAPULT_MEDIUM.get(), SCORPIONS));
		// One 64-stack of ammunition per machine of each kind, then eight stacks of
		// Items.f_42594_.
		for (int i = 0; i < TREBUCHETS; i++) {
			c.train().add(new ItemStack(KenshiItems.TREBUCHET_SHRAPNEL.get(), 64));
		}
		for (int i = 0; i < ONAGERS; i++) {
			c.train().add(new ItemStack(KenshiItems.ONAGER_SHOT.get(), 64));
		}
		for (int i = 0; i < SCORPIONS; i++) {
			c.train().add(new ItemStack(KenshiItems.SIEGE_BOLT.get(), 64));
		}
		for (int i = 0; i < 8; i++) {
			c.train().add(new ItemStack(Items.f_42594_, 64));
		}
		return c;
	}

	/** Проверяет условия и однажды запускает сценарий. */
	public static void tick(ServerLevel level) {
		CampaignData data = CampaignData.get(level);
		if (data.hubOpening) {
			return;
		}
		// ждём, пока хоть один игрок войдёт в настоящий мир
		RaceLimboData race = RaceLimboData.get(level.m_7654_().m_129783_());
		if (!race.anyPlayerEnteredRealWorld) {
			return;
		}
		// These checks return without setting the flag, so the scenario is tried again on every
		// tick until they pass.
		if (!KenshiBiomeComputer.isContinents() || !WarConfig.npcCampaigns()) {
			return;
		}
		KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
		if (bs == null) {
			return;
		}
		KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
		CitySites.City hub = named(level, tdf, HUB);
		CitySites.City origin = named(level, tdf, ORIGIN);
		if (hub == null) {
			data.hubOpening = true;                     // Хаба нет на карте - сценарий снимается навсегда
			data.m_77762_();
			return;
		}
		if (origin == null) {
			// Стэка нет - выступает ближайший город Святой Нации
			origin = nearestHolyNation(level, tdf, hub);
		}
		if (origin == null) {
			// No Holy Nation city exists either, so the scenario is dropped for good.
			data.hubOpening = true;
			data.m_77762_();
			return;
		}
		launch(level, data, hub, origin);
	}

	/** Собирает и отправляет колонну. */
	public static Muster.Result launch(ServerLevel level, CampaignData data, CitySites.City hub, CitySites.City origin) {
		// The generator is fixed by the world seed, so the same world draws the same levy.
		Random rng = new Random(level.m_7328_() ^ 0x485542L);
		// бойцы набираются телами из гарнизона города-источника
		List<Fighter> army = new java.util.ArrayList<>();
		for (KenshiMobBase m : Levy.bodies(level, origin, FactionId.HOLY_NATION, TROOPS, rng, true)) {
			army.add(Levy.fighter(m));
		}
		WorldSim sim = WorldSim.get(level);
		sim.spendGuard(Settlement.key(origin), TROOPS);
		Muster.Result r = Muster.dispatchNpc(level, FactionId.HOLY_NATION, Campaign.Kind.RAID,
				new Campaign.Origin(origin.name(), origin.cx(), origin.flatY(), origin.cz()),
				Targets.ofCity(level, hub), Campaign.Intent.LOOT, Campaign.Stance.TO_THE_END,
				army, cargo());
		// The flag is set before the result is checked, so a refused dispatch is never retried on
		// later ticks.
		data.hubOpening = true;
		data.m_77762_();                                // сценарий отыгран, успехом или отказом
		if (r.campaign() == null) {
			WarLog.note("сценарная осада Хаба не отправлена: " + r.reasonKey());
			return r;
		}
		Campaign c = r.campaign();
		c.scripted = true;
		// колонна ставится на прямой от Хаба к источнику, не дальше STAGING от Хаба
		double dx = origin.cx() - hub.cx();
		double dz = origin.cz() - hub.cz();
		// Math.max(1, ...) avoids dividing by zero when source and Hub share a centre. For a
		// source 500 east, d is 500 and stage is 220, so the column starts at hub.cx() + 220. A
		// source only 100 away starts at the source itself.
		double d = Math.max(1, Math.hypot(dx, dz));
		double stage = Math.min(STAGING, d);
		c.x = hub.cx() + dx / d * stage;
		c.z = hub.cz() + dz / d * stage;
		// With march null, Intercept.reachable falls back to the straight line from this hand-set
		// position to the target.
		c.march = null;
		WarLog.note(c, "сценарная осада Хаба: " + TROOPS + " бойцов Святой Нации из " + origin.name()
				+ ", машин " + machines());
		return r;
	}

	@Nullable
	private static CitySites.City named(ServerLevel level, KenshiTerrainDensityFunction tdf, String name) {
		for (CitySites.City c : CitySites.named(level.m_7328_(), tdf)) {
			if (name.equals(c.name())) {
				return c;
			}
		}
		return null;
	}

	@Nullable
	private static CitySites.City nearestHolyNation(ServerLevel level, KenshiTerrainDensityFunction tdf, CitySites.City hub) {
		CitySites.City best = null;
		double bd = Double.MAX_VALUE;
		for (CitySites.City c : CitySites.named(level.m_7328_(), tdf)) {
			// The Hub is skipped by reference. On equal distance the first city met is kept.
			if (c == hub || c.faction() != WorldFaction.HOLY_NATION) {
				continue;
			}
			double d = Math.hypot(c.cx() - hub.cx(), c.cz() - hub.cz());
			if (d < bd) {
				bd = d;
				best = c;
			}
		}
		return best;
	}
}
