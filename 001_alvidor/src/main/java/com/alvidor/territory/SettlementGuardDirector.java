/*
 * Runs each player settlement's garrison on every call. For every beacon it collects the owner's
 * guards in a box around the beacon and sorts them into free, carrying and warning groups. Free
 * guards then defend the owner's NPCs, carriers walk captives to cages and warners confront
 * players. Each player on the owner's land is checked in turn: wanted players are fought or marked
 * for arrest, the owner and allies have warnings cleared, and others advance weapon and trespass
 * warnings that can end in crimes. A guard handed a task leaves the shared free list, and cage
 * positions are cached per owner.
 */
package com.alvidor.territory;

import com.alvidor.block.cage.CageBlock;
import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.carry.CarrySystem;
import com.alvidor.combat.player.PlayerLimbState;
import com.alvidor.crime.CrimeData;
import com.alvidor.crime.CrimeHandler;
import com.alvidor.crime.LawAuthority;
import com.alvidor.crime.WeaponWarn;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.Skills;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.util.LoadedChunks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * Стража поместья: NPC хозяина в отряде категории CITY с ролью GUARD.
 *  • Держится в радиусе маяка (+ LEASH_EXTRA), защищает своих от угроз.
 *  • Оружие в руках на чужой земле → предупреждение → crime WEAPON_THREAT.
 *  • Чужак на земле без allowOutsiders → «покиньте» → crime TRESPASS.
 *  • Разыскиваемого игрока бьют; лежачего несут в свободную клетку.
 *  • Лежачего NPC-нападающего тоже сажают в клетку.
 */
public final class SettlementGuardDirector {

	public static final int TICK_INTERVAL = 20;
	/** Насколько дальше радиуса маяка стражник может уйти. */
	static final int LEASH_EXTRA = 48;
	/** минимальный срок заключения игрока, тики */
	private static final int MIN_JAIL = 1800;
	/**
	 * Age in ticks after which an owner's cage list is rescanned. Cages placed or broken in
	 * between are not seen, though occupancy is rechecked on each lookup.
	 */
	private static final long CAGE_TTL = 100L;
	private static final String KIND_WEAPON = "weapon";
	private static final String KIND_TRESPASS = "trespass";
	/**
	 * Trespass warning length passed to WeaponWarn.advance before a violation. At 20 ticks per
	 * second this is one minute.
	 */
	private static final int TRESPASS_WARN_TICKS = 1200;

	private SettlementGuardDirector() {}

	public static void clearAll() {
		CAGE_CACHE.clear();
	}

	public static void tick(ServerLevel level) {
		// An empty territory list returns before CrimeData is fetched.
		TerritoryData td = TerritoryData.get(level);
		if (td.all().isEmpty()) return;
		// One timestamp is shared by every beacon in this pass, so warnings and crimes filed in
		// the same tick agree.
		long now = level.m_46467_();
		CrimeData crime = CrimeData.get(level);
		for (Map.Entry<UUID, TerritoryData.Beacon> e : td.all().entrySet()) {
			processBeacon(level, e.getKey(), e.getValue().pos(), now, crime);
		}
	}

	private static void processBeacon(ServerLevel level, UUID owner, BlockPos bpos,
									  long now, CrimeData crime) {
		int r = Territories.beaconRadius(level, owner);
		double leash = r + LEASH_EXTRA;
		// The box reaches 150 blocks past the radius, well beyond the leash (radius + 48), so
		// guards that strayed past the leash are still found and reset.
		AABB stand = new AABB(bpos).m_82377_(r + 150, 96.0, r + 150);
		List<KenshiMobBase> free = new ArrayList<>();
		List<KenshiMobBase> carrying = new ArrayList<>();
		List<KenshiMobBase> warning = new ArrayList<>();
		for (KenshiMobBase g : level.m_6443_(KenshiMobBase.class, stand,
				m -> isGarrisonGuard(level, m, owner))) {
			// Either a stored carried-player id or a live carried player counts as bearing a load.
			// That exempts the guard from the leash so it can still reach a cage.
			boolean bearing = g.getCarriedPlayerId() != null
					|| CarrySystem.carriedPlayer(g) != null;
			// Horizontal squared distance against leash squared, using the guard's own height. For
			// example, radius 32 gives leash 80 and a limit of 6400.
			if (!bearing
					&& g.m_20275_(bpos.m_123341_() + 0.5, g.m_20186_(), bpos.m_123343_() + 0.5) > leash * leash) {
				// ушёл за поводок без ноши — сбросить все цели
				g.m_6710_(null);
				g.arrestTargetId = -1;
				g.warnTargetId = -1;
				continue;
			}
			// Order matters: carrying beats warning, and a guard with an arrest target joins no
			// list at all. Only fully idle guards become free.
			if (bearing) { carrying.add(g); continue; }
			if (g.warnTargetId >= 0) { warning.add(g); continue; }
			if (g.arrestTargetId >= 0) continue;
			free.add(g);
		}

		String key = "settlement:" + owner;
		LawAuthority law = LawAuthority.atSettlement(level, owner);

		// Defence runs first, so guards sent after NPC threats are already out of free when
		// warnings and arrests are handed out.
		defendOwn(level, owner, bpos, r, free);

		for (KenshiMobBase g : carrying) {
			escortToCage(level, g, owner, bpos, r, key, law, crime, now);
		}

		for (KenshiMobBase g : warning) {
			driveWarn(level, g, owner);
		}

		boolean allowOutsiders = TerritoryData.get(level).settingsOf(owner).allowOutsiders;
		for (ServerPlayer p : level.m_6907_()) {
			if (p.m_20148_().equals(owner)) continue;
			if (p.m_7500_() || p.m_5833_()) continue;
			// The owner of the beacon claim covering the player's block column, or null on
			// unclaimed land.
			UUID landOwner = Territories.beaconOwnerAt(level, p.m_146903_(), p.m_146907_());
			if (!owner.equals(landOwner)) {
				// Warnings reset only when the player stands on unclaimed land. On another owner's
				// land they are left for that owner's pass.
				if (landOwner == null) {
					WeaponWarn.clear(p.m_20148_()); // ушёл с земли — предупреждения сбрасываются
					WeaponWarn.clear(p.m_20148_(), KIND_TRESPASS);
				}
				continue;
			}

			// разыскиваемый здешним законом
			if (crime.totalJailTicks(p.m_20148_(), law) > 0) {
				handleOffender(level, p, free, owner, bpos, r);
				continue;
			}
			// хозяину и союзникам можно всё
			if (Territories.isOwnerOrAlly(level, owner, p.m_20148_())) {
				WeaponWarn.clear(p.m_20148_());
				WeaponWarn.clear(p.m_20148_(), KIND_TRESPASS);
				continue;
			}
			// оружие в руках
			switch (WeaponWarn.advance(p.m_20148_(), key, WeaponWarn.isArmed(p), now)) {
				case START -> {
					KenshiMobBase g = nearest(free, p);
					if (g != null) { g.warnTargetId = p.m_19879_(); g.warnKind = KIND_WEAPON; free.remove(g); }
				}
				case VIOLATE -> {
					if (crime.addCrime(p.m_20148_(), key, "alvidor.settlement",
							law, CrimeData.Crime.WEAPON_THREAT, now)) {
						p.m_5661_(Component.m_237115_("alvidor.msg.garrison.weapon_crime"), false);
						CrimeHandler.syncWanted(level, p);
					}
				}
				default -> { }
			}

			// вторжение без allowOutsiders
			if (!allowOutsiders) {
				// The condition is always true here, so mere presence drives this longer warning.
				// It can run alongside the weapon warning, each taking its own guard.
				switch (WeaponWarn.advance(p.m_20148_(), KIND_TRESPASS, key, true, now, TRESPASS_WARN_TICKS)) {
					case START -> {
						KenshiMobBase g = nearest(free, p);
						if (g != null) { g.warnTargetId = p.m_19879_(); g.warnKind = KIND_TRESPASS; free.remove(g); }
					}
					case VIOLATE -> {
						if (crime.addCrime(p.m_20148_(), key, "alvidor.settlement",
								law, CrimeData.Crime.TRESPASS, now)) {
							p.m_5661_(Component.m_237115_("alvidor.msg.garrison.trespass_crime"), false);
							CrimeHandler.syncWanted(level, p);
						}
					}
					default -> { }
				}
			} else {
				WeaponWarn.clear(p.m_20148_(), KIND_TRESPASS);
			}
		}
	}

	// предупреждающий: подходит к игроку и говорит, без атаки;
	// снимается, когда игрок ушёл или причина предупреждения пропала
	private static void driveWarn(ServerLevel level, KenshiMobBase g, UUID owner) {
		// The warning ends if the target is gone, is not a player, or left this owner's land. It
		// also ends if the cause of this guard's warning kind disappeared: outsiders allowed for
		// trespass, or the player unarmed for weapon.
		Entity tgt = level.m_6815_(g.warnTargetId);
		boolean trespassKind = KIND_TRESPASS.equals(g.warnKind);
		if (!(tgt instanceof ServerPlayer p)
				|| !owner.equals(Territories.beaconOwnerAt(level, p.m_146903_(), p.m_146907_()))
				// чем warn начинался — тем и кончается
				|| (trespassKind
						? TerritoryData.get(level).settingsOf(owner).allowOutsiders
						: !WeaponWarn.isArmed(p))) {
			g.warnTargetId = -1;
			return;
		}
		// далеко — подойти
		if (g.m_20280_(p) > 9.0) { g.m_21573_().m_5624_(p, 1.05); return; }
		g.m_21573_().m_26573_();
		g.m_21563_().m_24960_(p, 30.0F, 30.0F);
		if (trespassKind) {
			// Speech and the player message happen only when markSaid returns true, which keeps
			// the line from repeating on every pass.
			if (WeaponWarn.markSaid(p.m_20148_(), KIND_TRESPASS)) {
				g.say(Component.m_237115_("alvidor.speech.guard.leave_settlement"));
				p.m_5661_(Component.m_237115_("alvidor.msg.garrison.leave_warn"), true);
			}
		} else if (WeaponWarn.markSaid(p.m_20148_())) {
			g.say(Component.m_237115_("alvidor.speech.guard.sheathe_settlement"));
			p.m_5661_(Component.m_237115_("alvidor.msg.garrison.sheathe"), true);
		}
	}

	// свободные стражники (не больше DEFEND_MAX) атакуют ничьих NPC, напавших на своих;
	// лежачих нападающих — в клетку
	private static final int DEFEND_MAX = 4;

	private static void defendOwn(ServerLevel level, UUID owner, BlockPos bpos, int r,
								  List<KenshiMobBase> free) {
		if (free.isEmpty()) return;
		// Threats are live, ownerless, non-garrison mobs that are not imprisoned, not marching and
		// not carried unless downed. They must also be either downed or targeting the owner or the
		// owner's NPCs.
		List<KenshiMobBase> threats = level.m_6443_(KenshiMobBase.class,
				new AABB(bpos).m_82377_(r + 16, 64.0, r + 16),
				m -> m.m_6084_() && m.getOwnerUUID().isEmpty()
						&& !isGarrisonGuard(level, m, owner)
						&& !m.isImprisoned()
						&& (m.getCarrierId() < 0 || m.isDown())
						&& !m.marching
						&& (m.isDown() || threatensOurs(m, owner)));
		if (threats.isEmpty()) return;
		int sent = 0;
		for (KenshiMobBase threat : threats) {
			// A downed threat that was jailed or picked up needs no attacker. If jailing fails it
			// falls through and a guard is set on it.
			if (threat.isDown() && jailDowned(level, owner, bpos, r, threat, free)) continue;
			for (KenshiMobBase g : new ArrayList<>(free)) {
				// sent counts across all threats, so at most DEFEND_MAX guards are dispatched per
				// beacon pass. Each threat gets at most one guard.
				if (sent >= DEFEND_MAX) return;
				// A guard with a live target is skipped but remains in free.
				if (g.m_5448_() != null && g.m_5448_().m_6084_()) continue; // занят
				g.m_6710_(threat);
				free.remove(g);
				sent++;
				break;
			}
		}
	}

	/** Лежачего NPC — в ближайшую свободную клетку: рядом с ней — сразу, иначе его
	 * несёт свободный стражник. false — клетки нет или нести некому. */
	private static boolean jailDowned(ServerLevel level, UUID owner, BlockPos bpos, int r,
									  KenshiMobBase downed, List<KenshiMobBase> free) {
		if (downed.isImprisoned()) return true;
		BlockPos cagePos = nearestFreeCage(level, owner, bpos, r, downed.m_20183_());
		if (cagePos == null) return false;
		if (!(level.m_7702_(cagePos) instanceof CageBlockEntity be)) return false;
		// Within 6 blocks (36 squared) of the cage centre the body is caged directly. Any carrier
		// is released first, and the cage is locked until NPC_JAIL_TICKS from now.
		if (downed.m_20275_(cagePos.m_123341_() + 0.5, cagePos.m_123342_(), cagePos.m_123343_() + 0.5) <= 36.0) {
			if (downed.getCarrierId() >= 0) CarrySystem.clear(downed);
			if (!be.imprison(downed)) return false;
			be.npcLock();
			be.setJailUntil(level.m_46467_() + NPC_JAIL_TICKS);
			return true;
		}
		// Already carried counts as handled, so no second guard is assigned.
		if (downed.getCarrierId() >= 0) return true; // уже несут
		for (KenshiMobBase g : new ArrayList<>(free)) {
			if (CarrySystem.isBusy(g)) continue;
			// The first guard whose pickUp succeeds is told to hold at the cage and leaves the
			// free list.
			if (CarrySystem.pickUp(g, downed)) {
				g.siege().holdPos(cagePos);
				free.remove(g);
				return true;
			}
		}
		return false;
	}

	/** Цель моба — хозяин или NPC хозяина. */
	private static boolean threatensOurs(KenshiMobBase m, UUID owner) {
		LivingEntity t = m.m_5448_();
		if (t == null || !t.m_6084_()) return false;
		if (t instanceof Player p) return p.m_20148_().equals(owner);
		// An NPC target counts only when its owner id equals this owner; an ownerless NPC yields
		// false.
		if (t instanceof KenshiMobBase km) return km.getOwnerUUID().map(owner::equals).orElse(false);
		return false;
	}

	/** Разыскиваемый на ногах — его бьют до двух стражников; лежачего арестовывают,
	 * если политика IMPRISON и есть свободная клетка. */
	private static void handleOffender(ServerLevel level, ServerPlayer p, List<KenshiMobBase> free,
									  UUID owner, BlockPos bpos, int r) {
		// Whether the player is down depends on their toughness skill level.
		boolean down = PlayerLimbState.get(p)
				.isDown(Skills.get(p, KenshiSkill.TOUGHNESS));
		if (!down) {
			int sent = 0;
			for (KenshiMobBase g : free) {
				if (sent >= 2) break;
				if (g.m_5448_() != null && g.m_5448_().m_6084_()) continue;
				g.m_6710_(p);
				sent++;
			}
			return;
		}
		// уже кем-то несут или верхом
		if (p.m_20202_() != null) return;
		if (TerritoryData.get(level).settingsOf(owner).punishPolicy
				!= TerritoryData.PunishPolicy.IMPRISON) return;
		// This only confirms a cage is free now; the actual cage is chosen again each pass while
		// the player is escorted.
		if (nearestFreeCage(level, owner, bpos, r, p.m_20183_()) == null) return; // нет клетки
		KenshiMobBase g = nearest(free, p);
		if (g == null) return;
		// With arrestTargetId set, processBeacon keeps this guard out of every list until the
		// field is reset.
		g.arrestTargetId = p.m_19879_();
		g.m_6710_(null);
		free.remove(g);
	}

	// клетки поместья кешируются и пересканируются раз в CAGE_TTL тиков
	private static final class CageCache { long at; List<BlockPos> list = new ArrayList<>(); }
	/**
	 * Keyed by owner, so one owner's settlement keeps a single cage list.
	 */
	private static final java.util.Map<UUID, CageCache> CAGE_CACHE = new java.util.concurrent.ConcurrentHashMap<>();
	private static final double JAIL_REACH = 6.0;
	/**
	 * NPC sentence, 6000 ticks, which is five minutes at 20 ticks per second.
	 */
	private static final long NPC_JAIL_TICKS = 6000L;

	/** Стражник, несущий игрока, идёт к свободной клетке; рядом с ней — сажает. */
	private static void escortToCage(ServerLevel level, KenshiMobBase g, UUID owner, BlockPos bpos,
									 int r, String key, LawAuthority law, CrimeData crime, long now) {
		ServerPlayer pbody = CarrySystem.carriedPlayer(g);
		// The carried player is gone, so the carry and escort target are dropped.
		if (pbody == null) { CarrySystem.release(g); g.escortCagePos = null; return; }
		// The cage is re-chosen from the guard's current position each pass, so the target moves
		// if the chosen cage fills.
		BlockPos cage = nearestFreeCage(level, owner, bpos, r, g.m_20183_());
		if (cage == null) { CarrySystem.releasePlayer(g); g.escortCagePos = null; return; } // свободных клеток нет — бросает
		g.escortCagePos = cage;

		double hdx = cage.m_123341_() + 0.5 - g.m_20185_(), hdz = cage.m_123343_() + 0.5 - g.m_20189_();
		// Adjacent means within 1.5 blocks horizontally (2.25 squared) of the cage centre and
		// within 1.5 blocks vertically.
		boolean adjacent = hdx * hdx + hdz * hdz < 2.25 && Math.abs(g.m_20186_() - cage.m_123342_()) <= 1.5;
		if (!adjacent) return;

		g.escortCagePos = null;
		if (!(level.m_7702_(cage) instanceof CageBlockEntity be)
				|| be.prisoner() != null || be.isLocked()) { CarrySystem.releasePlayer(g); return; } // заняли — бросает рядом
		// The sentence is the player's total jail ticks under this law, at least MIN_JAIL. For
		// example, 900 becomes 1800, and 7500 stays 7500.
		int jail = Math.max(MIN_JAIL, crime.totalJailTicks(pbody.m_20148_(), law));
		// The carry is released before imprisoning, so the body is free to be placed in the cage.
		CarrySystem.releasePlayer(g);
		be.imprison(pbody);
		be.npcLock();
		be.setJailUntil(now + jail);
		crime.jail(pbody.m_20148_(), law, key, "alvidor.settlement",
				now + jail);
		pbody.m_5661_(Component.m_237110_("alvidor.msg.garrison.jailed",
				jail / 20 / 60 + ":" + String.format("%02d", jail / 20 % 60)), false);
		CrimeHandler.syncWanted(level, pbody);
	}

	/** Стражник = живой, стоящий NPC хозяина в отряде CITY/GUARD. */
	static boolean isGarrisonGuard(ServerLevel level, KenshiMobBase m, UUID owner) {
		// Down or dead NPCs are never guards, which also keeps them out of every guard list.
		if (!m.m_6084_() || m.isDown()) return false;
		if (!owner.equals(m.getOwnerUUID().orElse(null))) return false;
		UUID sq = m.getSquadId().orElse(null);
		if (sq == null) return false;
		Squad s = PlayerSquadData.get(level).findSquad(owner, sq);
		return s != null && s.getCategory() == Squad.Category.CITY
				&& s.getCityRole() == Squad.CityRole.GUARD;
	}

	private static KenshiMobBase nearest(List<KenshiMobBase> guards, net.minecraft.world.entity.Entity to) {
		KenshiMobBase best = null; double bd = Double.MAX_VALUE;
		for (KenshiMobBase g : guards) {
			double d = g.m_20280_(to);
			if (d < bd) { bd = d; best = g; }
		}
		return best;
	}

	/** Ближайшая свободная (пустая и незапертая) клетка к точке. */
	private static BlockPos nearestFreeCage(ServerLevel level, UUID owner, BlockPos bpos, int r, BlockPos from) {
		CageCache c = CAGE_CACHE.get(owner);
		long now = level.m_46467_();
		// The cache is refreshed when missing or older than CAGE_TTL, and stamped with the current
		// time.
		if (c == null || now - c.at > CAGE_TTL) { c = scanCages(level, bpos, r); c.at = now; CAGE_CACHE.put(owner, c); }
		BlockPos best = null; double bd = Double.MAX_VALUE;
		for (BlockPos p : c.list) {
			// Occupancy and lock are read live, so a cached cage that is now full or broken is
			// skipped.
			if (!(level.m_7702_(p) instanceof CageBlockEntity be)
					|| be.prisoner() != null || be.isLocked()) continue;
			double d = p.m_123331_(from);
			if (d < bd) { bd = d; best = p; }
		}
		return best;
	}

	private static CageCache scanCages(ServerLevel level, BlockPos bpos, int r) {
		CageCache c = new CageCache();
		BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
		for (int x = bpos.m_123341_() - r; x <= bpos.m_123341_() + r; x++)
			for (int z = bpos.m_123343_() - r; z <= bpos.m_123343_() + r; z++) {
				// Columns whose chunk LoadedChunks.chunk rejects are skipped.
				if (!LoadedChunks.chunk(level, x >> 4, z >> 4)) continue;
				// Heights from 6 below to 10 above the beacon are scanned. Radius 32 gives 65 × 65
				// × 17 = 71825 positions, which is why results are cached.
				for (int y = bpos.m_123342_() - 6; y <= bpos.m_123342_() + 10; y++) {
					mp.m_122178_(x, y, z);
					if (level.m_8055_(mp).m_60734_() instanceof CageBlock) c.list.add(mp.m_7949_());
				}
			}
		return c;
	}
}
