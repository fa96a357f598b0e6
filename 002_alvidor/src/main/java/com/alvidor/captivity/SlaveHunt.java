package com.alvidor.captivity;

import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.block.cage.CageRegistry;
import com.alvidor.combat.BodyRules;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.crime.CrimeHandler;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.item.Weapons;
import com.alvidor.law.LawCourt;
import com.alvidor.limbo.RaceLimbo;
import com.alvidor.polity.Polity;
import com.alvidor.polity.PolityRef;
import com.alvidor.territory.Territories;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** The Slave Traders' hunt: {@link #hunter} picks who hunts, {@link #prey} who is fair game, and
 *  {@link #camp} / {@link #pen} where captives are taken. */
public final class SlaveHunt {
	private SlaveHunt() {}

	/** Highest relation to the Slave Traders at which a faction's members are still prey. */
	static final int FRIEND = 25;
	/** Blood fraction below which someone counts as WOUNDED even if standing fine. */
	static final float HURT_BLOOD = 0.5f;
	/** Search radius for a free slaver cage. */
	public static final double PEN_RANGE = 200;
	/** Search radius for the nearest slaver-held city. */
	public static final double CAMP_RANGE = 600;

	/** A free, able Slave Trader, not a slave and not caught up in a siege clash. */
	public static boolean hunter(KenshiMobBase m) {
		// Owned traders and traders in a siege clash never hunt.
		return m.getFactionId() == FactionId.SLAVE_TRADERS && m.getOwnerUUID().isEmpty()
				&& m.m_6084_() && !m.isDown() && !m.isImprisoned()
				&& m.brain().role() != BehaviorRole.SLAVE && m.siege().clash() == null;
	}

	/** Can't fight: no weapon in hand, or hurt. */
	public static boolean weak(LivingEntity e) {
		// Unarmed counts as weak whatever the health.
		if (!Weapons.isWeapon(e.m_21205_())) return true;
		return hurt(e);
	}

	private static boolean hurt(LivingEntity e) {
		if (BodyRules.isDown(e) || BodyRules.legs(e) != BodyRules.Legs.OK) return true;
		LimbHealthData l = BodyRules.limbs(e);
		// Blood is floored at 0 and maxBlood must be positive, so there is no division by zero.
		// Worked number: 40 of 100 blood gives 0.4, under 0.5, so hurt.
		return l != null && l.getMaxBlood() > 0
				&& Math.max(0, l.getBlood()) / l.getMaxBlood() < HURT_BLOOD;
	}

	/** A hunter's prey test: players via {@link #preyPlayer}; free NPCs not on the hunter's side and
	 *  not guards, traders, slaves, ferals, animals or bandits, not already captive, factionless or
	 *  no friendlier than {@link #FRIEND} with the traders, on open ground, and slave-looking or weak. */
	public static boolean prey(ServerLevel level, KenshiMobBase hunter, LivingEntity e) {
		if (e instanceof ServerPlayer sp) return preyPlayer(level, sp);
		if (!(e instanceof KenshiMobBase v) || v == hunter || !v.m_6084_()) return false;
		// Owned, imprisoned and same-side NPCs are never prey.
		if (v.getOwnerUUID().isPresent() || v.isImprisoned() || v.sameSideAs(hunter)) return false;
		BehaviorRole role = v.brain().role();
		if (role == BehaviorRole.GUARD || role == BehaviorRole.TRADER || role == BehaviorRole.SLAVE
				|| role == BehaviorRole.FERAL || role == BehaviorRole.ANIMAL
				|| role == BehaviorRole.BANDIT) return false;
		// Already someone's captive.
		if (CaptiveBook.get(level).of(v.m_20148_()) != null) return false;
		// Never their own; others only if factionless or no friendlier than FRIEND.
		FactionId f = v.getFactionId();
		if (f == FactionId.SLAVE_TRADERS) return false;
		// A relation of exactly 25 is still prey; above 25 they are spared.
		if (f != FactionId.NONE
				&& FactionManager.get(level).getRelation(FactionId.SLAVE_TRADERS, f) > FRIEND) return false;
		// Only slave-looking or weak targets qualify; a healthy armed one who doesn't look a slave
		// is left alone.
		return openGround(level, v) && (SlaveLook.looks(v) || weak(v));
	}

	/** Outside any claimed territory, and outside cities unless the Slave Traders hold them. */
	private static boolean openGround(ServerLevel level, LivingEntity e) {
		BlockPos p = e.m_20183_();
		// Any beacon-claimed territory shelters, whoever owns it.
		if (Territories.beaconOwnerAt(level, p.m_123341_(), p.m_123343_()) != null) return false;
		var city = CrimeHandler.cityAt(level, p);
		// Ground outside cities is open; inside a city, only if the Slave Traders hold it.
		return city == null || CityOwnership.currentFaction(level, city).toFactionId() == FactionId.SLAVE_TRADERS;
	}

	/** The player form of {@link #prey}: alive, not creative or spectator, not riding, not
	 *  imprisoned or in race limbo, not already captive, no friendlier than {@link #FRIEND} with the
	 *  traders, on open ground, and slave-looking or weak. */
	static boolean preyPlayer(ServerLevel level, ServerPlayer sp) {
		if (!sp.m_6084_() || sp.m_7500_() || sp.m_5833_() || sp.m_20202_() != null) return false;
		if (CageBlockEntity.isImprisoned(sp) || RaceLimbo.isIn(sp)) return false;
		// Already someone's captive.
		if (CaptiveBook.get(level).of(sp.m_20148_()) != null) return false;
		PolityRef side = Polity.of(sp);
		// Players are judged by their polity's relation, with the same threshold as NPCs.
		if (Polity.relation(level, PolityRef.npc(FactionId.SLAVE_TRADERS), side) > FRIEND) return false;
		return openGround(level, sp) && (SlaveLook.looks(sp) || weak(sp));
	}

	/** The camp's own coordinate: a slave-traders-held city anchor, nearest to {@code from}, or null. */
	@Nullable
	public static BlockPos camp(ServerLevel level, BlockPos from) {
		KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
		// With no active biome source there is no city list, so null.
		if (bs == null) return null;
		BlockPos best = null;
		// Starts at 600 squared, so cities 600 blocks or farther are never chosen; changing
		// CAMP_RANGE doesn't move this bound.
		double bd = 600 * 600;
		for (CitySites.City c : CitySites.named(level.m_7328_(),
				new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale()))) {
			if (CityOwnership.currentFaction(level, c).toFactionId() != FactionId.SLAVE_TRADERS) continue;
			double dx = c.cx() - from.m_123341_(), dz = c.cz() - from.m_123343_();
			// Only strictly closer cities win, so among equal distances the first listed stays.
			if (dx * dx + dz * dz < bd) { bd = dx * dx + dz * dz; best = new BlockPos(c.cx(), c.flatY(), c.cz()); }
		}
		return best;
	}

	/** Nearest empty, unlocked cage on Slave Trader land within {@link #PEN_RANGE}, or null. */
	@Nullable
	public static BlockPos pen(ServerLevel level, BlockPos from) {
		BlockPos best = null;
		double bd = Double.MAX_VALUE;
		for (CageBlockEntity be : CageRegistry
				.cagesInRadius(level, from.m_123341_(), from.m_123343_(), PEN_RANGE, false)) {
			// Occupied or locked cages are never chosen.
			if (be.isOccupied() || be.isLocked()) continue;
			BlockPos p = be.m_58899_();
			var land = LawCourt.landAt(level, p.m_123341_(), p.m_123343_());
			// The cage must stand on land whose NPC owner is the Slave Traders.
			if (land.npc() != FactionId.SLAVE_TRADERS) continue;
			// Squared distance, used only for comparing.
			double d = p.m_123331_(from);
			if (d < bd) { bd = d; best = p; }
		}
		return best;
	}
}
