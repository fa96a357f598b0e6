/*
 * Keeps, per settlement key, a snapshot of nearby threats and whether the local defenders need
 * help. Player settlements use "settlement:" plus the owner, centred on the beacon with the
 * garrison leash. NPC cities and villages use their patrol key with radius + 16, but only when
 * continent worldgen and an active biome source exist. Both go through sweep, where one defender
 * serves as the reference for who counts as hostile. Each tick overwrites the stored snapshot,
 * which get reads until clearAll.
 */
package com.alvidor.territory;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.lod.SimIndex;
import com.alvidor.entity.npc.DispositionResolver;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Снимки угроз поселений: для каждого поселения игрока и каждого NPC-города/деревни
 * считается
 *  • needsHelp — сила своих, уже дерущихся с угрозами, меньше удвоенной силы угроз;
 *    без угроз — явно false.
 *  • threats — список угроз рядом.
 */
public final class SettlementThreatDirector {

	public static final int TICK_INTERVAL = 100;
	/**
	 * needsHelp holds while engaged power is below twice the threat power. For example, threats of
	 * 10 and engaged defenders of 15 give 15 < 20, so help is needed.
	 */
	private static final double POWER_MARGIN = 2.0;

	public record Snapshot(boolean needsHelp, List<KenshiMobBase> threats,
						   int cx, int cz, int leash) {}

	/** последний снимок по ключу поселения */
	private static final Map<String, Snapshot> SNAPSHOTS = new ConcurrentHashMap<>();

	private SettlementThreatDirector() {}

	public static void clearAll() {
		SNAPSHOTS.clear();
	}

	public static @Nullable Snapshot get(String settlementKey) {
		return SNAPSHOTS.get(settlementKey);
	}

	public static void tickPlayerSettlements(ServerLevel level) {
		for (Map.Entry<UUID, TerritoryData.Beacon> e : TerritoryData.get(level).all().entrySet()) {
			UUID owner = e.getKey();
			BlockPos beacon = e.getValue().pos();
			int leash = Territories.beaconRadius(level, owner) + SettlementGuardDirector.LEASH_EXTRA;
			// The same key format the guard director uses for crimes, so both refer to one
			// settlement.
			SNAPSHOTS.put("settlement:" + owner, sweep(level, beacon.m_123341_(), beacon.m_123343_(), leash,
					m -> owner.equals(m.getOwnerUUID().orElse(null)),
					m -> SettlementGuardDirector.isGarrisonGuard(level, m, owner)));
		}
	}

	public static void tickNpcCities(ServerLevel level) {
		if (!KenshiBiomeComputer.isContinents()) return;
		KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
		if (bs == null) return;
		long seed = level.m_7328_();
		KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(
				bs.getSeedOffset(), bs.getIslandScale());
		// City and village sites are recomputed from the world seed on every call.
		for (CitySites.City c : CitySites.named(seed, tdf)) tickCity(level, c);
		// … и деревни
		for (CitySites.City v : CitySites.allVillages(seed, tdf)) tickCity(level, v);
	}

	private static void tickCity(ServerLevel level, CitySites.City c) {
		String key = PatrolSim.key(c);
		int leash = c.radius() + 16;
		// свои — жители с этим guardHome; стража — те из них, у кого слот меньше 300
		SNAPSHOTS.put(key, sweep(level, c.cx(), c.cz(), leash,
				m -> key.equals(m.brain().guardHome()),
				m -> key.equals(m.brain().guardHome()) && m.brain().guardSlot() < 300));
	}

	/**
	 * Не в игре: заключённые, несомые и марширующие.
	 */
	private static boolean isOutOfPlay(KenshiMobBase m) {
		return m.isImprisoned() || m.getCarrierId() >= 0 || m.marching;
	}

	/**
	 * Один замер вокруг якоря. mine — «свои» (гарнизон или жители);
	 * guard — стража среди своих.
	 */
	private static Snapshot sweep(ServerLevel level, int cx, int cz, int leash,
								  java.util.function.Predicate<KenshiMobBase> mine,
								  java.util.function.Predicate<KenshiMobBase> guard) {
		List<KenshiMobBase> nearby = new ArrayList<>();
		double leashSq = (double) leash * leash;
		// The callback always returns true, so iteration visits every mob in the ring.
		SimIndex.forEachNear(level, cx + 0.5, cz + 0.5, SimIndex.ringFor(leash), null, mob -> {
			if (!mob.m_6084_() || mob.isKnockedOut()) return true;
			if (isOutOfPlay(mob)) return true;
			// Horizontal squared distance from the anchor column centre, compared against leash
			// squared.
			if (mob.m_20275_(cx + 0.5, mob.m_20186_(), cz + 0.5) > leashSq) return true;
			nearby.add(mob);
			return true;
		});
		List<KenshiMobBase> guards = new ArrayList<>();
		// представитель — первый стражник, иначе первый из своих
		KenshiMobBase representative = null;
		for (KenshiMobBase m : nearby) {
			if (guard.test(m)) {
				guards.add(m);
				if (representative == null) representative = m;
			} else if (representative == null && mine.test(m)) {
				representative = m;
			}
		}
		// With no own mob present there is nobody to judge hostility, so the snapshot says no help
		// and no threats.
		if (representative == null) return new Snapshot(false, List.of(), cx, cz, leash);

		// угрозы — чужие, на которых представитель напал бы
		List<KenshiMobBase> threats = new ArrayList<>();
		for (KenshiMobBase m : nearby) {
			if (mine.test(m)) continue;
			// Threats are non-own mobs the representative would attack, so hostility follows that
			// one mob's disposition.
			if (DispositionResolver.shouldAttack(representative, m)) threats.add(m);
		}
		if (threats.isEmpty()) return new Snapshot(false, threats, cx, cz, leash);
		double threatPower = KenshiMobBase.sumCombatPower(threats);
		// сила своих, уже дерущихся с угрозами
		double engagedPower = 0.0;
		for (KenshiMobBase m : nearby) {
			if (!mine.test(m)) continue;
			// Only own mobs whose current target is one of the threats count toward engaged power.
			if (m.m_5448_() instanceof KenshiMobBase t && threats.contains(t))
				engagedPower += m.combatPower();
		}
		return new Snapshot(engagedPower < threatPower * POWER_MARGIN, threats, cx, cz, leash);
	}

}
