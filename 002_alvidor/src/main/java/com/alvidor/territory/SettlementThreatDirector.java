package com.alvidor.territory;

import com.alvidor.alife.Settlement;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.DispositionResolver;
import com.alvidor.entity.npc.citizen.CityCitizenDirector;
import com.alvidor.mob.Near;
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
 * Осведомлённость поселений об угрозе. Периодически сканирует округу каждого
 * поселения и публикует снимок: какие мобы ему угрожают и нужна ли помощь.
 * <p>
 * Покрывает оба вида «дома»: НПС-города и деревни ({@link CitySites}) и игровые
 * владения ({@link TerritoryData}). Ключ снимка — {@link Settlement#key} для
 * НПС-поселений и {@code settlement:<uuid>} для владений.
 * <p>
 * Помощь нужна, пока сила своих, уже дерущихся с угрозой, меньше силы угрозы,
 * умноженной на {@value #POWER_MARGIN}.
 */
public final class SettlementThreatDirector {
	private SettlementThreatDirector() {}

	/** Период опроса в тиках. */
	public static final int TICK_INTERVAL = 100;

	/** Во сколько раз сила дерущихся своих должна превышать угрозу, чтобы помощь
	 *  не требовалась. */
	private static final double POWER_MARGIN = 2.0;

	/** Снимок поселения: нужна ли помощь, список угроз, центр и радиус поводка. */
	public record Snapshot(boolean needsHelp, List<KenshiMobBase> threats, int cx, int cz, int leash) {}

	/** Ключ — ключ НПС-поселения либо "settlement:<owner_uuid>" для владений. */
	private static final Map<String, Snapshot> SNAPSHOTS = new ConcurrentHashMap<>();

	/** Сбрасывает все снимки. */
	public static void clearAll() { SNAPSHOTS.clear(); }

	/** null — снимка для этого поселения ещё нет. */
	@Nullable public static Snapshot get(String settlementKey) { return SNAPSHOTS.get(settlementKey); }

	/** Снимок для каждого игрового владения. */
	public static void tickPlayerSettlements(ServerLevel level) {
		for (var e : TerritoryData.get(level).all().entrySet()) {
			UUID owner = e.getKey();
			BlockPos beacon = e.getValue().pos();
			int leash = Territories.beaconRadius(level, owner) + SettlementGuardDirector.LEASH_EXTRA;
			// The leash equals the garrison guard leash (radius + 48), so threats are judged over
			// the same area the guards patrol.
			SNAPSHOTS.put("settlement:" + owner, sweep(level, beacon.m_123341_(), beacon.m_123343_(), leash,
					m -> owner.equals(m.getOwnerUUID().orElse(null)),
					m -> SettlementGuardDirector.isGarrisonGuard(level, m, owner)));
		}
	}

	/** Снимок для каждого НПС-города и деревни. */
	public static void tickNpcCities(ServerLevel level) {
		// города есть только в режиме континентов
		if (!KenshiBiomeComputer.isContinents()) return;
		var bs = KenshiBiomeSource.getActiveInstance();
		if (bs == null) return;
		long seed = level.m_7328_();
		var tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
		for (var c : CitySites.named(seed, tdf))
			tickCity(level, c);
		for (var v : CitySites.allVillages(seed, tdf))
			tickCity(level, v);
	}

	private static void tickCity(ServerLevel level, CitySites.City c) {
		String key = Settlement.key(c);
		// NPC towns use a tighter margin of radius + 16. Cities and villages share SNAPSHOTS, and
		// a repeated key keeps the last put.
		int leash = c.radius() + 16;
		SNAPSHOTS.put(key, sweep(level, c.cx(), c.cz(), leash,
				m -> key.equals(m.brain().guardHome()),
				m -> key.equals(m.brain().guardHome())
						&& CityCitizenDirector.isGuardSlot(m.brain().guardSlot())));
	}

	/** Заключённые и переносимые тела в расчёт не идут. */
	private static boolean isOutOfPlay(KenshiMobBase m) {
		return m.isImprisoned() || m.getCarrierId() >= 0;
	}

	/** Строит снимок по центру поселения: {@code mine} отбирает своих,
	 *  {@code guard} — стражей. */
	private static Snapshot sweep(ServerLevel level, int cx, int cz, int leash,
			Predicate<KenshiMobBase> mine,
			Predicate<KenshiMobBase> guard) {
		List<KenshiMobBase> nearby = new ArrayList<>();
		double leashSq = (double) leash * leash;
		// Near.each picks the candidates. The leashSq re-check below keeps only mobs within a
		// circle of radius leash around the centre.
		Near.each(level, cx + 0.5, cz + 0.5, leash, Integer.MIN_VALUE, null, m -> {
			if (m.m_6084_() && !m.isKnockedOut()) {
				if (isOutOfPlay(m)) return true;
				if (m.m_20275_(cx + 0.5, m.m_20186_(), cz + 0.5) > leashSq) return true;
				nearby.add(m);
			}
			return true;
		});
		// представитель поселения: первый страж, иначе первый свой
		List<KenshiMobBase> guards = new ArrayList<>();
		KenshiMobBase representative = null;
		// The representative is the first guard in scan order; only without guards is it the
		// first mob that passes mine.
		for (KenshiMobBase m : nearby) {
			if (guard.test(m)) {
				guards.add(m);
				if (guards.size() == 1) representative = m;
				continue;
			}
			if (representative == null && mine.test(m)) representative = m;
		}
		// With nobody of ours present there is no one to judge hostility, so the snapshot reports
		// no help and no threats.
		if (representative == null) {
			return new Snapshot(false, List.of(), cx, cz, leash);
		}
		// угроза — чужие, на которых представитель стал бы нападать
		List<KenshiMobBase> threats = new ArrayList<>();
		for (KenshiMobBase m : nearby) {
			if (mine.test(m)) continue;
			// Threats are whatever the representative's disposition says to attack, so the result
			// depends on which mob was picked.
			if (DispositionResolver.shouldAttack(representative, m)) {
				threats.add(m);
			}
		}
		if (threats.isEmpty()) {
			return new Snapshot(false, threats, cx, cz, leash);
		}
		// считаем только своих, чья цель — одна из угроз
		double threatPower = KenshiMobBase.sumCombatPower(threats);
		double engagedPower = 0;
		for (KenshiMobBase m : nearby) {
			if (!mine.test(m)) continue;
			// Only targets that are KenshiMobBase and listed threats count. Fighting a player or
			// an untracked mob adds nothing.
			if (!(m.m_5448_() instanceof KenshiMobBase t) || !threats.contains(t)) continue;
			engagedPower += m.combatPower();
		}
		// Example: threat power 10 needs engaged power of at least 20. At 19.9 help is requested;
		// with no one engaged it always is.
		boolean needsHelp = engagedPower < threatPower * POWER_MARGIN;
		return new Snapshot(needsHelp, threats, cx, cz, leash);
	}
}
