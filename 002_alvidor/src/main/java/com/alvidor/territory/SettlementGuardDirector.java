package com.alvidor.territory;

import com.alvidor.block.cage.CageBlock;
import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.carry.CarrySystem;
import com.alvidor.character.PlayerSide;
import com.alvidor.combat.BodyRules;
import com.alvidor.crime.CrimeData;
import com.alvidor.crime.CrimeHandler;
import com.alvidor.crime.LawAuthority;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.law.LawCourt;
import com.alvidor.polity.PolityRef;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.util.LoadedChunks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

/**
 * Охрана игровых владений. Для каждого бэкона владения городские стражи
 * (отряд CITY с ролью GUARD) работают как гарнизон:
 * <ol>
 *   <li><b>Оборона</b> — бьют разыскиваемых законом поселения и бесхозных мобов,
 *       нападающих на своих.</li>
 *   <li><b>Конвой в тюрьму</b> — упавшего преступника несут в ближайшую свободную
 *       клетку и запирают.</li>
 * </ol>
 */
public final class SettlementGuardDirector {
	/**
	 * Static holder only. It is never instantiated; all state lives in CAGE_CACHE.
	 */
	private SettlementGuardDirector() {}

	/** Период опроса владений в тиках. */
	public static final int TICK_INTERVAL = 20;
	/** Запас к радиусу владения, дальше которого страж бросает погоню. */
	static final int LEASH_EXTRA = 48;

	private static final double JAIL_REACH = 6.0;
	/** Сколько стражей высылаем на угрозы за один проход. */
	private static final int DEFEND_MAX = 4;

	// Поиск клеток в округе владения — дорогой обход блоков, поэтому список
	// клеток кэшируется на CAGE_TTL тиков; занятость клетки проверяется вживую
	// в nearestFreeCage.
	private static final long CAGE_TTL = 100;
	private static final class CageCache { long at; List<BlockPos> list = new ArrayList<>(); }
	private static final Map<UUID, CageCache> CAGE_CACHE = new ConcurrentHashMap<>();

	/** Сбрасывает кэш клеток. */
	public static void clearAll() { CAGE_CACHE.clear(); }

	/**
	 * Visits every beacon on each call. TICK_INTERVAL is only declared here, so the caller decides
	 * how often this runs.
	 */
	public static void tick(ServerLevel level) {
		TerritoryData td = TerritoryData.get(level);
		if (td.all().isEmpty()) return;
		long now = level.m_46467_();
		CrimeData crime = CrimeData.get(level);
		for (var e : td.all().entrySet()) {
			processBeacon(level, e.getKey(), e.getValue().pos(), now, crime);
		}
	}

	/**
	 * Order matters. defendOwn runs first and removes the guards it sends from free, so they are
	 * not also used on offending players. approached is shared, so one downed target gets only one
	 * arresting guard.
	 */
	private static void processBeacon(ServerLevel level, UUID owner, BlockPos bpos, long now, CrimeData crime) {
		int r = Territories.beaconRadius(level, owner);
		// Example: with r = 32, leash is 80, and a guard is compared against 80 * 80 = 6400 from
		// the beacon centre. The guard search box is wider, at r + 150 horizontally and 96
		// vertically, so guards past the leash are still found and recalled.
		double leash = r + LEASH_EXTRA;
		var box = new AABB(bpos).m_82377_(r + 150, 96.0, r + 150);
		// Сортировка стражей в один проход: несущие пленника, идущие на арест
		// и свободные.
		List<KenshiMobBase> free = new ArrayList<>();
		List<KenshiMobBase> carrying = new ArrayList<>();
		Set<Integer> approached = new HashSet<>();
		var guards = level.m_6443_(KenshiMobBase.class, box, m -> isGarrisonGuard(level, m, owner));
		for (var g : guards) {
			// Страж несёт игрока или чужое тело, поднятое не своей целью переноски.
			boolean carrying0 = g.getCarriedPlayerId() != null || CarrySystem.carriedPlayer(g) != null
					|| (!g.isGoalCarrying() && CarrySystem.carried(g) != null
							&& !owner.equals(PlayerSide.of(CarrySystem.carried(g))));
			// Страж без ноши дальше поводка бросает цель и арест; ношу несут до конца.
			if (!carrying0 && g.m_20275_(bpos.m_123341_() + 0.5, g.m_20186_(),
					bpos.m_123343_() + 0.5) > leash * leash) {
				// Resetting target, arrest and warning together means a recalled guard carries no
				// stale task into the next pass.
				g.m_6710_(null);
				g.arrestTargetId = -1;
				g.warnTargetId = -1;
				continue;
			}
			// Carrying guards are never put in free or approached, so defence and arrests never
			// reassign them.
			if (carrying0) carrying.add(g);
			// уже идёт на арест — помечаем цель, чтобы второй страж её не взял
			else if (g.arrestTargetId >= 0) approached.add(g.arrestTargetId);
			else free.add(g);
		}
		String key = "settlement:" + owner;
		LawAuthority law = LawAuthority.atSettlement(level, owner);
		// free is filtered here with isGarrisonGuard and shrunk by defendOwn. The player loop
		// below sees only what is left.
		defendOwn(level, owner, bpos, r, free, approached);
		for (var g : carrying) escortToCage(level, g, owner, bpos, r, key, law, crime, now);
		// Игрок с неотбытым сроком на земле владения: лежачего рядом со стражем
		// сначала пробуем казнить по закону, иначе — погоня или арест.
		for (var p : level.m_6907_()) {
			if (p.m_7500_() || p.m_5833_()) continue;
			if (!owner.equals(Territories.beaconOwnerAt(level, p.m_146903_(), p.m_146907_())))
				continue;
			if (crime.totalJailTicks(p.m_20148_(), law) <= 0) continue;
			if (!LawCourt.harmAllowed(level, PolityRef.of(law), p)) continue;
			// 36 is 6 squared. Execution is only tried when a free guard is that close. If it
			// fails, the player falls through to handleOffender.
			if (BodyRules.isDown(p)
					&& free.stream().anyMatch(g -> g.m_20280_(p) < 36)
					&& LawCourt.execute(level, p, law)) continue;
			// лежачего уже арестовывает другой страж
			if (BodyRules.isDown(p) && approached.contains(p.m_19879_())) continue;
			handleOffender(level, p, free, owner, bpos, r);
		}
	}

	/** Высылает свободных стражей на разыскиваемых законом поселения и на
	 *  бесхозных мобов, нападающих на своих. */
	private static void defendOwn(ServerLevel level, UUID owner, BlockPos bpos, int r,
			List<KenshiMobBase> free, Set<Integer> approached) {
		if (free.isEmpty()) return;
		LawAuthority authority = LawAuthority.atSettlement(level, owner);
		CrimeData crimes = CrimeData.get(level);
		// Invaders are searched in a tighter box than guards: r + 16 horizontally and 64
		// vertically. Bodies already carried or imprisoned are excluded so they are not attacked
		// again.
		var invaders = level.m_6443_(KenshiMobBase.class,
						new AABB(bpos).m_82377_(r + 16, 64.0, r + 16),
						m -> m.m_6084_()
								&& !isGarrisonGuard(level, m, owner)
								&& !m.isImprisoned()
								&& m.getCarrierId() < 0
								&& (crimes.isWantedBy(m.m_20148_(), authority)
										|| (m.getOwnerUUID().isEmpty() && threatensOurs(m, owner)))
								&& LawCourt.harmAllowed(level, PolityRef.of(authority), m));
		if (invaders.isEmpty()) return;
		// sent counts across all invaders. At most DEFEND_MAX (4) guards go out per pass, one per
		// invader, and any further invaders wait for the next pass.
		int sent = 0;
		for (var en : invaders) {
			// лежачего казним, если страж рядом и закон позволяет, а разыскиваемого
			// отправляем в клетку
			if (en.isDown() && ((free.stream()
							.anyMatch(g -> g.m_20280_(en) < 36)
							&& LawCourt.execute(level, en, authority))
					|| (CrimeData.get(level).isWantedBy(en.m_20148_(), authority)
							&& jailDowned(level, owner, bpos, r, en, free, approached))))
				continue;
			// This iterates over a copy because free.remove inside the loop would otherwise break
			// the iteration.
			for (var g : new ArrayList<>(free)) {
				if (sent >= DEFEND_MAX) return;
				// A guard with a live target is skipped but stays in free, so it may still be
				// chosen for later invaders or players.
				if (g.m_5448_() != null && g.m_5448_().m_6084_()) continue;
				g.m_6710_(en);
				free.remove(g);
				sent++;
				break;
			}
		}
	}

	/** Запирает лежачего НПС в ближайшую свободную клетку, если он уже рядом с ней,
	 *  иначе посылает за ним ближайшего свободного стража. false — клетки нет
	 *  или послать некого. */
	private static boolean jailDowned(ServerLevel level, UUID owner, BlockPos bpos, int r,
			KenshiMobBase downed, List<KenshiMobBase> free, Set<Integer> approached) {
		// true means the body is handled. An already imprisoned, already carried or already
		// approached body also returns true so the caller skips it.
		if (downed.isImprisoned()) return true;
		BlockPos cagePos = nearestFreeCage(level, owner, bpos, r, downed.m_20183_());
		if (cagePos == null) return false;
		// The cage list is cached, so the block can have changed. A missing cage entity simply
		// reports false.
		if (!(level.m_7702_(cagePos) instanceof CageBlockEntity be)) return false;
		if (downed.m_20275_(cagePos.m_123341_() + 0.5, cagePos.m_123342_(),
				cagePos.m_123343_() + 0.5) <= 36) {
			// тело уже у клетки: снимаем с носильщика и запираем
			if (downed.getCarrierId() >= 0) CarrySystem.clear(downed);
			if (!be.imprison(downed)) return false;
			be.npcLock();
			sentenceNpc(level, owner, downed, be);
			return true;
		}
		// Someone is already bringing it, so no second guard is sent.
		if (downed.getCarrierId() >= 0 || approached.contains(downed.m_19879_())) return true;
		// ближайший незанятый страж идёт арестовывать
		KenshiMobBase g = null;
		for (var c : free) {
			if (!CarrySystem.isBusy(c)
					&& (g == null || c.m_20280_(downed) < g.m_20280_(downed)))
				g = c;
		}
		if (g == null) return false;
		g.m_6710_(null);
		g.arrestTargetId = downed.m_19879_();
		approached.add(downed.m_19879_());
		free.remove(g);
		return true;
	}

	/** Назначает запертому НПС срок по закону поселения и снимает с него розыск;
	 *  бессрочный срок — клетка без срока освобождения (0). */
	private static void sentenceNpc(ServerLevel level, UUID owner, KenshiMobBase prisoner,
			CageBlockEntity cage) {
		CrimeData data = CrimeData.get(level);
		LawAuthority law = LawAuthority.atSettlement(level, owner);
		int t = data.totalJailTicks(prisoner.m_20148_(), law);
		// Integer.MAX_VALUE means an indefinite sentence, stored as 0 (no release). Otherwise the
		// term is at least 1 tick, so t = 0 still gives now + 1.
		cage.setJailUntil(t == Integer.MAX_VALUE
				? 0L : level.m_46467_() + Math.max(1, t));
		// The pardon comes only after the cage is locked, so wanted status is cleared only for
		// actually jailed NPCs.
		data.pardon(prisoner.m_20148_(), law);
	}

	/** Живая цель моба — кто-то со стороны владельца. */
	private static boolean threatensOurs(KenshiMobBase m, UUID owner) {
		LivingEntity t = m.m_5448_();
		return t != null && t.m_6084_() && owner.equals(PlayerSide.of(t));
	}

	/**
	 * Guards sent on standing players are not removed from the list. The same guards may therefore
	 * be sent on several standing players in one pass, up to two per player. The arresting guard
	 * is removed, so a later player in the same pass does not take it over.
	 */
	private static void handleOffender(ServerLevel level, ServerPlayer p, List<KenshiMobBase> guards,
			UUID owner, BlockPos bpos, int r) {
		boolean down = BodyRules.isDown(p);
		if (!down) {
			// на стоящего — до двух свободных стражей
			int sent = 0;
			for (var g : guards) {
				if (sent >= 2) break;
				if (g.m_5448_() != null && g.m_5448_().m_6084_()) continue;
				g.m_6710_(p);
				sent++;
			}
			return;
		}
		// лежачего уже несут — не трогаем
		if (p.m_20202_() != null) return;
		// без свободной клетки арестовывать некуда
		if (nearestFreeCage(level, owner, bpos, r, p.m_20183_()) == null) return;
		// арестовывает ближайший страж
		var g = nearest(guards, p);
		if (g != null) {
			g.arrestTargetId = p.m_19879_();
			g.m_6710_(null);
			guards.remove(g);
		}
	}

	private static void escortToCage(ServerLevel level, KenshiMobBase g, UUID owner, BlockPos bpos,
			int r, String key, LawAuthority law, CrimeData crime, long now) {
		// A player takes precedence. npc is looked up only when no player is carried.
		ServerPlayer player = CarrySystem.carriedPlayer(g);
		KenshiMobBase npc = player == null ? CarrySystem.carried(g) : null;
		if (player == null && npc == null) {
			CarrySystem.release(g);
			g.escortCagePos = null;
			return;
		}
		BlockPos cage = nearestFreeCage(level, owner, bpos, r, g.m_20183_());
		if (cage == null) {
			// The cache is re-read every pass, so the destination can change mid-escort if a
			// nearer cage frees up.
			drop(g, player); // некуда везти — бросаем ношу
			g.escortCagePos = null;
			return;
		}
		g.escortCagePos = cage;
		double hdx = cage.m_123341_() + 0.5 - g.m_20185_();
		double hdz = cage.m_123343_() + 0.5 - g.m_20189_();
		// страж стоит вплотную к клетке
		boolean adjacent = hdx * hdx + hdz * hdz < 2.25
				&& Math.abs(g.m_20186_() - cage.m_123342_()) <= 1.5;
		if (!adjacent) return;
		// Cleared before the occupancy check so a failed arrival leaves no stale destination.
		g.escortCagePos = null;
		if (!(level.m_7702_(cage) instanceof CageBlockEntity be)
				|| be.prisoner() != null || be.isLocked()) {
			drop(g, player); // клетку заняли, пока несли
			return;
		}
		if (npc != null) {
			CarrySystem.clear(npc);
			if (be.imprison(npc)) {
				be.npcLock();
				sentenceNpc(level, owner, npc, be);
			}
			return;
		}
		// игрока, которого закон не позволяет трогать или которого казнили, бросаем
		if (!LawCourt.harmAllowed(level, PolityRef.of(law), player)) {
			drop(g, player);
			return;
		}
		// Execution is tried before jailing. If it succeeds, the body is dropped rather than
		// caged.
		if (LawCourt.execute(level, player, law)) {
			drop(g, player);
			return;
		}
		CarrySystem.releasePlayer(g);
		// The returned term is in ticks at 20 per second. For example, 2500 ticks is 125 s, shown
		// as "2:05".
		int jail = CrimeHandler.jailPlayer(level, be, player, law, key, "alvidor.settlement", g);
		// срок в виде минуты:секунды
		player.m_5661_(Component.m_237110_("alvidor.msg.garrison.jailed",
				new Object[] {jail / 20 / 60 + ":" + String.format("%02d", jail / 20 % 60)}), false);
	}

	private static void drop(KenshiMobBase g, @Nullable ServerPlayer player) {
		if (player != null) CarrySystem.releasePlayer(g);
		else CarrySystem.release(g);
	}

	/** Городской страж: живой, на ногах, свой, в отряде категории CITY с ролью GUARD. */
	static boolean isGarrisonGuard(ServerLevel level, KenshiMobBase m, UUID owner) {
		// The owner must match, and the squad is looked up under that same owner, so another
		// player's squad id never qualifies.
		if (!m.m_6084_() || m.isDown()) return false;
		if (!owner.equals(m.getOwnerUUID().orElse(null))) return false;
		UUID sq = m.getSquadId().orElse(null);
		if (sq == null) return false;
		Squad s = PlayerSquadData.get(level).findSquad(owner, sq);
		return s != null && s.getCategory() == Squad.Category.CITY
				&& s.getCityRole() == Squad.CityRole.GUARD;
	}

	private static KenshiMobBase nearest(List<KenshiMobBase> guards, Entity to) {
		KenshiMobBase best = null;
		double bd = Double.MAX_VALUE;
		for (var g : guards) {
			double d = g.m_20280_(to);
			if (d < bd) { bd = d; best = g; }
		}
		return best;
	}

	/**
	 * The cache is keyed only by owner. bpos and r from later calls are ignored until the entry is
	 * older than CAGE_TTL (100 ticks), so a changed radius takes effect only after a rescan.
	 */
	private static BlockPos nearestFreeCage(ServerLevel level, UUID owner, BlockPos bpos, int r, BlockPos from) {
		CageCache c = CAGE_CACHE.get(owner);
		long now = level.m_46467_();
		if (c == null || now - c.at > CAGE_TTL) {
			c = scanCages(level, bpos, r);
			c.at = now;
			CAGE_CACHE.put(owner, c);
		}
		BlockPos best = null;
		double bd = Double.MAX_VALUE;
		// занятость клеток проверяется вживую, а не по кэшу
		for (BlockPos p : c.list) {
			if (!(level.m_7702_(p) instanceof CageBlockEntity be)
					|| be.prisoner() != null || be.isLocked()) continue;
			double d = p.m_123331_(from);
			if (d < bd) { bd = d; best = p; }
		}
		return best;
	}

	private static CageCache scanCages(ServerLevel level, BlockPos bpos, int r) {
		CageCache c = new CageCache();
		var mp = new BlockPos.MutableBlockPos();
		// Cost is (2r + 1)^2 columns times 17 heights (bpos.y - 6 to bpos.y + 10). For r = 32 that
		// is 4225 columns and 71825 block reads, which is why results are cached.
		for (int x = bpos.m_123341_() - r; x <= bpos.m_123341_() + r; x++)
			for (int z = bpos.m_123343_() - r; z <= bpos.m_123343_() + r; z++) {
				// только загруженные чанки
				if (!LoadedChunks.chunk(level, x >> 4, z >> 4)) continue;
				for (int y = bpos.m_123342_() - 6; y <= bpos.m_123342_() + 10; y++) {
					mp.m_122178_(x, y, z);
					if (level.m_8055_(mp).m_60734_() instanceof CageBlock)
						c.list.add(mp.m_7949_());
				}
			}
		return c;
	}
}
