package com.alvidor.entity.ai.deed;

import com.alvidor.alife.Column;
import com.alvidor.alife.Temperament;
import com.alvidor.carry.CarrySystem;
import com.alvidor.character.Hunger;
import com.alvidor.city.ShopTrade;
import com.alvidor.city.TradePricing;
import com.alvidor.combat.BodyRules;
import com.alvidor.crime.CrimeHandler;
import com.alvidor.crime.StolenGoods;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.entity.npc.patrol.WorldEventLog;
import com.alvidor.factions.FactionId;
import com.alvidor.inventory.Belt;
import com.alvidor.item.EconomyHelper;
import com.alvidor.item.KatPouchItem;
import com.alvidor.item.KenshiItems;
import com.alvidor.law.LawWitnesses;
import com.alvidor.production.KFood;
import com.alvidor.ruin.Ruin;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryData;
import com.alvidor.util.Containers;
import com.alvidor.util.LoadedChunks;

import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Deeds {

	/**
	 * Search radius shared by the scavenger and the kidnapper's body search.
	 */
	static final double SCAN = 14;

	private Deeds() {
	}

	/**
	 * A current deed: the thing being done and where (or whom) it is done to. {@code who} is a living
	 * entity (looting a body, picking a fight); {@code where} is a block
	 * (smashing a lamp, jimmying a workplace chest). Exactly one is set.
	 */
	public record Target(@Nullable LivingEntity who, @Nullable BlockPos where) {

		Vec3 pos() {
			return who != null ? who.m_20182_() : Vec3.m_82539_(where);
		}

		static Target of(LivingEntity e) {
			return new Target(e, null);
		}

		static Target at(BlockPos p) {
			return new Target(null, p);
		}
	}

	/** What one interest actually does with its hands — the behaviour half of an interest. */
	public interface Deed {

		/** A good place/person to do this at right now, or {@code null} if there is none. */
		@Nullable
		Target find(ServerLevel level, KenshiMobBase mob);

		/** Runs once the mob is in reach and has worked the deed. May instead hand back a follow-up
		 *  target (a body just taken leads on to the point to carry it to). Return {@code null} when
		 *  the whole thing is done. */
		@Nullable
		Target act(ServerLevel level, KenshiMobBase mob, Target t);

		/** Whether {@code t} still has a sensible deed on it. */
		default boolean valid(ServerLevel level, KenshiMobBase mob, Target t) {
			// Block targets always count as valid by default; entity targets only while alive.
			return t.who() == null || t.who().m_6084_();
		}

		/** Ticks of held work at the target before {@link #act} runs. */
		default int workTicks() {
			return 30;
		}

		/** How close the mob must get to the target. */
		default double reach() {
			return 2.5;
		}

		/** Cooldown to take after this deed is done. */
		default int rest(Random r) {
			// 2400 to 5999 ticks; nextInt's bound is exclusive.
			return 2400 + r.nextInt(3600);
		}
	}

	/** The deed this trait does, or {@code null} for {@link Temperament#PLAIN}. */
	@Nullable
	public static Deed of(String trait) {
		// A switch expression over the enum with no default, so a new Temperament value will not
		// compile until it gets a case here.
		return switch (Temperament.of(trait)) {
			case THIEF -> THIEF;
			case SCAVENGER -> SCAVENGER;
			case BRAWLER -> BRAWLER;
			case MURDERER -> MURDERER;
			case VANDAL -> VANDAL;
			case KIND -> KIND;
			case RICH -> RICH;
			case KIDNAPPER -> KIDNAPPER;
			case PLAIN -> null;
		};
	}

	/** True for the traits whose deed starts a fight. */
	public static boolean picksFights(String trait) {
		var t = Temperament.of(trait);
		return t == Temperament.BRAWLER || t == Temperament.MURDERER || t == Temperament.KIDNAPPER;
	}

	/** The traits that stop hitting once the victim is down. (Kidnapper is one of them: a fight just
	 *  gives it a body to pick up.) */
	public static boolean stopsAtKnockout(String trait) {
		var t = Temperament.of(trait);
		// The murderer picks fights but is not listed here, so it keeps hitting a downed victim.
		return t == Temperament.BRAWLER || t == Temperament.KIDNAPPER;
	}

	// ----------------------------------------------------------------------------------- THIEF

	/** Picks a nearby non-empty chest or barrel on a workplace and jimmies it: takes half of a large
	 *  stack, or a small one whole, and the loot is marked stolen from that place's owner. */
	static final Deed THIEF = new Deed() {

		@Override
		public Target find(ServerLevel level, KenshiMobBase mob) {
			BlockPos best = null;
			// Compared against squared distances, so this caps the search at 14 blocks even though
			// the 3x3 chunk scan reaches further.
			double bd = SCAN * SCAN;
			var c = mob.m_20183_();
			for (int cx = -1; cx <= 1; cx++)
				for (int cz = -1; cz <= 1; cz++) {
					// Shifting by 4 turns a block coordinate into its chunk coordinate; the 3x3
					// chunks around the mob are scanned.
					int chx = (c.m_123341_() >> 4) + cx, chz = (c.m_123343_() >> 4) + cz;
					if (!level.m_7232_(chx, chz))
						continue;
					for (var be : level.m_6325_(chx, chz).m_62954_().values()) {
						if (!(be instanceof ChestBlockEntity) && !(be instanceof BarrelBlockEntity))
							continue;
						double d = be.m_58899_().m_123331_(c);
						if (d >= bd || ((Container) be).m_7983_() || !Deeds.workplace(level, be.m_58899_(), mob))
							continue;
						bd = d;
						best = be.m_58899_();
					}
				}
			return best == null ? null : Target.at(best);
		}

		@Override
		public Target act(ServerLevel level, KenshiMobBase mob, Target t) {
			var box = Containers.at(level, t.where());
			if (box == null || box.m_7983_())
				return null;
			// Up to eight random slots are tried for a non-empty stack.
			var r = new Random(mob.m_20148_().getLeastSignificantBits() ^ level.m_46467_());
			for (int tries = 0; tries < 8; tries++) {
				int slot = r.nextInt(box.m_6643_());
				var st = box.m_8020_(slot);
				if (st.m_41619_())
					continue;
				// 20 in a stack takes 10; 16 or fewer take the whole stack.
				int take = Math.max(1, st.m_41613_() > 16 ? st.m_41613_() / 2 : st.m_41613_());
				ItemStack took = st.m_41620_(take);
				box.m_6596_();
				StolenGoods.mark(took, ownerFaction(level, t.where()));
				pocket(mob, took);
				LawWitnesses.report(level, mob, t.where(), com.alvidor.law.Deed.STEAL);
				break;
			}
			return null;
		}

		@Override
		public double reach() {
			return 2.0;
		}

		@Override
		public int workTicks() {
			return 40;
		}
	};

	// ------------------------------------------------------------------------------- SCAVENGER

	/** Strips a fallen body's belt. The loot is marked stolen from the body's faction and the looting
	 *  is reported to witnesses. */
	static final Deed SCAVENGER = new Deed() {

		@Override
		public Target find(ServerLevel level, KenshiMobBase mob) {
			var e = Deeds.nearest(level, mob, SCAN, x -> CarrySystem.lyingFree(x) && !Belt.isEmpty(x)
					&& !(x instanceof KenshiMobBase k && (k.isImprisoned() || k.sameSideAs(mob))));
			return e == null ? null : Target.of(e);
		}

		@Override
		public boolean valid(ServerLevel level, KenshiMobBase mob, Target t) {
			// Unlike the default, the target must also still be lying free, so a body picked up by
			// someone else ends the deed.
			return t.who().m_6084_() && CarrySystem.lyingFree(t.who());
		}

		@Override
		public Target act(ServerLevel level, KenshiMobBase mob, Target t) {
			var from = t.who() instanceof KenshiMobBase k ? k.getFactionId() : FactionId.PLAYER;
			for (var s : Belt.strip(t.who())) {
				StolenGoods.mark(s, from);
				pocket(mob, s);
			}
			LawWitnesses.report(level, mob, t.who().m_20183_(), com.alvidor.law.Deed.LOOT_BODY);
			// One pass takes the whole belt, so a single act empties it.
			return null; // one run; the empty body is left where it fell
		}

		@Override
		public int workTicks() {
			return 25;
		}
	};

	// --------------------------------------------------------------------------------- BRAWLER

	/** Looks for a fight with a nearby player or mob that is not a guard or trader. */
	static final Deed BRAWLER = new Deed() {

		@Override
		public Target find(ServerLevel level, KenshiMobBase mob) {
			return Deeds.victim(level, mob, 10, 0.2f);
		}

		@Override
		public Target act(ServerLevel level, KenshiMobBase mob, Target t) {
			mob.m_6710_(t.who());
			return null; // the fight runs its own course from here
		}

		@Override
		public double reach() {
			return 4.0;
		}

		@Override
		public int workTicks() {
			return 1; // the fight begins the instant reach is met
		}

		@Override
		public int rest(Random r) {
			// 4800 to 9599 ticks.
			return 4800 + r.nextInt(4800);
		}
	};

	// -------------------------------------------------------------------------------- MURDERER

	/** Picks a fight like the brawler, with less chance of choosing a player and a much longer rest
	 *  afterwards. */
	static final Deed MURDERER = new Deed() {

		@Override
		public Target find(ServerLevel level, KenshiMobBase mob) {
			return Deeds.victim(level, mob, 10, 0.1f);
		}

		@Override
		public Target act(ServerLevel level, KenshiMobBase mob, Target t) {
			mob.m_6710_(t.who());
			return null;
		}

		@Override
		public double reach() {
			return 4.0;
		}

		@Override
		public int workTicks() {
			return 1;
		}

		@Override
		public int rest(Random r) {
			// 12,000 to 23,999 ticks.
			return 12000 + r.nextInt(12000); // a long way off before the next one
		}
	};

	// ---------------------------------------------------------------------------------- VANDAL

	/** Breaks small things on a workplace: fences, gates, iron bars, crops, torches, lanterns. Each one
	 *  is a crime, witnessed like any other. */
	static final Deed VANDAL = new Deed() {

		@Override
		public Target find(ServerLevel level, KenshiMobBase mob) {
			var r = new Random(mob.m_20148_().getMostSignificantBits() ^ level.m_46467_());
			var c = mob.m_20183_();
			// Random sampling, not a full sweep: 160 tries in a box of x and z from -8 to 8 and y
			// from -3 to 3. Find may return null even when something breakable is in range.
			for (int i = 0; i < 160; i++) {
				var p = c.m_7918_(r.nextInt(17) - 8, r.nextInt(7) - 3, r.nextInt(17) - 8);
				if (LoadedChunks.block(level, p) && breakable(level.m_8055_(p))
						&& Deeds.workplace(level, p, mob))
					return Target.at(p);
			}
			return null;
		}

		@Override
		public boolean valid(ServerLevel level, KenshiMobBase mob, Target t) {
			return breakable(level.m_8055_(t.where()));
		}

		@Override
		public Target act(ServerLevel level, KenshiMobBase mob, Target t) {
			var st = level.m_8055_(t.where());
			if (!breakable(st))
				return null;
			if (!Ruin.wreck(level, t.where(), mob, null))
				return null;
			LawWitnesses.report(level, mob, t.where(), com.alvidor.law.Deed.VANDALISM);
			return null;
		}

		@Override
		public int workTicks() {
			return 50; // breaking it takes a moment
		}

		@Override
		public int rest(Random r) {
			// 1800 to 4199 ticks.
			return 1800 + r.nextInt(2400);
		}
	};

	// ----------------------------------------------------------------------------------- KIND

	/** The food a kind drifter hands out to a hungry player or mob from its own stock. */
	static final Supplier<Item> GIFT_FOOD = () -> KFood.DUSTWICH.item();

	// A player gets a gift at most once per in-game day.
	static final Deed KIND = new Deed() {

		@Override
		public Target find(ServerLevel level, KenshiMobBase mob) {
			// A mob with none of the gift food in its own inventory does nothing.
			if (!has(mob.getPersonalInventory(), GIFT_FOOD.get()))
				return null;
			long day = level.m_46468_() / 24000L;
			for (var p : level.m_6443_(ServerPlayer.class,
					mob.m_20191_().m_82400_(12), q -> !q.m_7500_() && !q.m_5833_()
							&& Hunger.of(q) < 55f
							&& q.getPersistentData().m_128454_(GIFT_TAG) != day + 1))
				return Target.of(p);
			var e = Deeds.nearest(level, mob, 12, x -> x instanceof KenshiMobBase k && !k.isDown()
					&& k.hunger.isHungry() && !has(k.getPersonalInventory(), GIFT_FOOD.get()));
			return e == null ? null : Target.of(e);
		}

		@Override
		public Target act(ServerLevel level, KenshiMobBase mob, Target t) {
			var inv = mob.getPersonalInventory();
			// Nothing is given unless one food item could be taken from the drifter's own stock.
			if (!takeOne(inv, GIFT_FOOD.get()))
				return null;
			if (t.who() instanceof ServerPlayer p) {
				drop(level, p, new ItemStack(GIFT_FOOD.get(), 2)); // a player is handed two
				// One time in four, some coin goes with it.
				if (mob.m_217043_().m_188503_(4) == 0) {
					// 5 to 30 kats, capped by the purse. The give > 0 test skips the coin when the
					// purse is empty.
					int give = (int) Math.min(5 + mob.m_217043_().m_188503_(26), EconomyHelper.katBalance(inv));
					if (give > 0 && EconomyHelper.tryRemoveKats(inv, give))
						drop(level, p, KatPouchItem.of(KenshiItems.KAT_POUCH, give));
				}
				// Must match the day + 1 test in find, or the once-per-day limit stops holding.
				p.getPersistentData().m_128356_(GIFT_TAG, level.m_46468_() / 24000L + 1);
				p.m_213846_(Component.m_237110_(
						"alvidor.msg.drifter.gift", mob.m_7755_()));
			} else if (t.who() instanceof KenshiMobBase k)
				k.stashLoot(new ItemStack(GIFT_FOOD.get()));
			mob.m_6674_(InteractionHand.MAIN_HAND);
			return null;
		}

		@Override
		public double reach() {
			return 3.0;
		}

		@Override
		public int workTicks() {
			return 15;
		}
	};

	/** Persistent-data key holding the day after a player's last gift. */
	private static final String GIFT_TAG = "alvidorKindGiftDay";

	// ---------------------------------------------------------------------------------- RICH

	/** Buys one item priced 20 or more from a nearby trader, spending up to a third of its purse. */
	static final Deed RICH = new Deed() {

		@Override
		public Target find(ServerLevel level, KenshiMobBase mob) {
			// Worth pausing for only with a full purse and someone with something to sell.
			if (EconomyHelper.katBalance(mob.getPersonalInventory()) < 60)
				return null;
			var e = Deeds.nearest(level, mob, 32, x -> x instanceof KenshiMobBase k
					&& !k.isDown() && k.brain().role() == BehaviorRole.TRADER
					&& ShopTrade.canTradeWith(k));
			return e == null ? null : Target.of(e);
		}

		@Override
		public Target act(ServerLevel level, KenshiMobBase mob, Target t) {
			var inv = mob.getPersonalInventory();
			// The find threshold of 60 makes the budget at least 20.
			long budget = EconomyHelper.katBalance(inv) / 3;
			// A one-element array so npcBuy can hand back the price paid.
			long[] paid = {0};
			var got = ShopTrade.npcBuy(level, (KenshiMobBase) t.who(), budget, paid,
					st -> !st.m_41614_() && TradePricing.priceOf(st) >= 20);
			// The item is pocketed only when the price could be taken from the purse.
			if (!got.m_41619_() && EconomyHelper.tryRemoveKats(inv, paid[0]))
				Deeds.pocket(mob, got);
			return null;
		}

		@Override
		public double reach() {
			return 3.0;
		}

		@Override
		public int workTicks() {
			return 60; // examining the stock takes a moment
		}

		@Override
		public int rest(Random r) {
			// 3600 to 7199 ticks.
			return 3600 + r.nextInt(3600);
		}
	};

	// -------------------------------------------------------------------------------- KIDNAPPER

	/** Picks up a knocked-out mob lying free, carries it out of the city and sells it there. Now and
	 *  then it picks a fight with a lone, unguarded mob to get such a body. The pickup is reported to
	 *  witnesses as a kidnap. */
	static final Deed KIDNAPPER = new Deed() {

		@Override
		public Target find(ServerLevel level, KenshiMobBase mob) {
			// A fallen body lying around is the easy case: pick it up and go.
			var loser = Deeds.nearest(level, mob, SCAN, x -> x instanceof KenshiMobBase k
					&& kidnappable(k, mob) && CarrySystem.lyingFree(k));
			if (loser != null)
				return Target.of(loser);
			// One time in three, a lone man with no guard within 16 blocks is attacked.
			if (mob.m_217043_().m_188503_(3) != 0)
				return null;
			var lone = Deeds.nearest(level, mob, 10, x -> x instanceof KenshiMobBase k
					&& kidnappable(k, mob) && !k.isDown()
					&& level.m_6443_(KenshiMobBase.class, k.m_20191_().m_82400_(16),
							g -> g.brain().role() == BehaviorRole.GUARD && !g.isDown()).isEmpty());
			if (lone != null)
				mob.m_6710_(lone); // starts the fight; no deed target yet
			return null;
		}

		@Override
		public boolean valid(ServerLevel level, KenshiMobBase mob, Target t) {
			// After the pickup the target is the flee point; it holds while the body is still carried.
			if (t.who() == null)
				return CarrySystem.carried(mob) != null;
			return t.who().m_6084_() && CarrySystem.lyingFree(t.who());
		}

		@Override
		public Target act(ServerLevel level, KenshiMobBase mob, Target t) {
			if (t.who() instanceof KenshiMobBase body) {
				if (!CarrySystem.pickUp(mob, body))
					return null;
				LawWitnesses.report(level, mob, body.m_20183_(), com.alvidor.law.Deed.KIDNAP);
				// Now the errand: out of the city's reach.
				return Target.at(fleePoint(level, mob));
			}
			// At the flee point the carried body is sold.
			var load = CarrySystem.carried(mob);
			if (load == null)
				return null;
			sell(level, mob, load);
			return null;
		}

		@Override
		public int workTicks() {
			return 20; // slinging a body over a shoulder is quick
		}

		@Override
		public double reach() {
			return 3.0;
		}

		@Override
		public int rest(Random r) {
			// 9600 to 19,199 ticks.
			return 9600 + r.nextInt(9600);
		}
	};

	/** A living mob that is not this one, has no owner, is not imprisoned, not on this mob's side, and
	 *  is neither a guard nor a trader. */
	private static boolean kidnappable(KenshiMobBase k, KenshiMobBase mob) {
		// The owner test keeps tamed or hired mobs out, along with the mob itself.
		return k != mob && k.m_6084_() && k.getOwnerUUID().isEmpty() && !k.isImprisoned() && !k.sameSideAs(mob)
				&& k.brain().role() != BehaviorRole.GUARD
				&& k.brain().role() != BehaviorRole.TRADER;
	}

	/** A point away from the centre of the city the mob is in, past its edge; without a city, a point
	 *  along +x. */
	private static BlockPos fleePoint(ServerLevel level, KenshiMobBase mob) {
		var c = CrimeHandler.cityAt(level, mob.m_20183_());
		// With no city the origin sits one block to -x, so dx = 1, dz = 0, l = 1 and dist = 59:
		// the point lies 59 blocks along +x.
		double ox = c == null ? mob.m_20185_() - 1 : c.cx(); // a purpose with no city: just "away from here"
		double oz = c == null ? mob.m_20189_() : c.cz();
		double dx = mob.m_20185_() - ox, dz = mob.m_20189_() - oz;
		// Flooring l at 1 keeps the division below defined when the mob stands on the origin.
		double l = Math.max(1, Math.hypot(dx, dz));
		// Worked example: city centre (0,0), radius 100, mob at (30,40) gives l = 50 and dist =
		// 100 + 60 - 50 = 110, so the point is mob + (0.6, 0.8) * 110 = (96,128), 160 from the
		// centre, which is the radius plus 60. Max(40, dist) keeps the point at least 40 from the
		// mob even when it already stands past the edge.
		double dist = (c == null ? 0 : c.radius()) + 60 - l; // 60 past the city edge, and at least 40
		int x = (int) (mob.m_20185_() + dx / l * Math.max(40, dist));
		int z = (int) (mob.m_20189_() + dz / l * Math.max(40, dist));
		return new BlockPos(x, mob.m_146904_(), z);
	}

	/** Sells the carried body: it is removed from the world, its patrol slot (if any) is freed and held
	 *  empty for a while, the kidnapper is paid and the event is logged. */
	private static void sell(ServerLevel level, KenshiMobBase mob, KenshiMobBase body) {
		// Home and slot are read before the body is discarded below; after removal they are no
		// longer needed but must already be known.
		String home = body.brain().guardHome();
		int slot = body.brain().guardSlot();
		// Detach him from his patrol column before he is removed.
		if (body.isSimEphemeral() && body.brain().patrolGroupId() != 0)
			Column.detach(level, body);
		// The post named in the event log message.
		String place = home.isEmpty() ? "?" : home.substring(home.indexOf(':') + 1);
		body.m_146870_();
		if (!home.isEmpty()) {
			var sim = PatrolSim.get(level);
			sim.forgetResident(home, slot);
			// And for a while the band does not re-draw him.
			sim.markSlotDead(home, slot, level.m_46467_() + 48_000);
		}
		// The slaver's fee.
		pocket(mob, KatPouchItem.of(KenshiItems.KAT_POUCH, 40 + mob.m_217043_().m_188503_(81)));
		WorldEventLog.get(level).add(level, level.m_46467_(),
				home.isEmpty() ? WorldEventLog.Scope.at(mob.m_20185_(), mob.m_20189_())
						: WorldEventLog.Scope.place(home, mob.m_20185_(), mob.m_20189_()),
				"alvidor.event.drifter.kidnap", place);
	}

	// ------------------------------------------------------------------------------- utilities

	/** Whether a drifter may interfere with {@code p}: unclaimed land counts only inside a city; claimed
	 *  land only while its owner is online and none of the owner's mobs are awake nearby. Shared by
	 *  every drifter deed that interferes with a building. */
	static boolean workplace(ServerLevel level, BlockPos p, KenshiMobBase mob) {
		// A territory claim decides ownership first; the beacon owner is consulted only when no
		// claim covers the spot.
		var claim = TerritoryData.get(level).claimAt(p.m_123341_(), p.m_123343_());
		UUID owner = claim != null ? claim.owner()
				: Territories.beaconOwnerAt(level, p.m_123341_(), p.m_123343_());
		if (owner == null)
			return CrimeHandler.cityAt(level, p) != null;
		// An offline owner's land is left alone.
		if (level.m_7654_().m_6846_().m_11259_(owner) == null)
			return false;
		// And not while the owner's own mobs are there to see it.
		return level.m_6443_(KenshiMobBase.class, new AABB(p).m_82400_(16),
				m -> m.m_6084_() && !m.isDown() && !m.isAsleep()
						&& m.getOwnerUUID().map(owner::equals).orElse(false)).isEmpty();
	}

	/**
	 * Brawler and murderer differ here only in playerChance: 0.2 against 0.1.
	 */
	@Nullable
	private static Target victim(ServerLevel level, KenshiMobBase mob, double r, float playerChance) {
		// Sometimes the nearest player, if he is in survival and not down.
		if (mob.m_217043_().m_188501_() < playerChance) {
			var p = level.m_45930_(mob, r);
			if (p instanceof ServerPlayer sp && !sp.m_7500_() && !sp.m_5833_()
					&& !BodyRules.isDown(sp))
				return Target.of(sp);
		}
		var e = Deeds.nearest(level, mob, r, x -> x instanceof KenshiMobBase k && (k != mob && !k.isDown() && !k.isImprisoned()
				&& !k.sameSideAs(mob) && !k.isInDialog()
				&& k.brain().role() != BehaviorRole.GUARD
				&& k.brain().role() != BehaviorRole.TRADER));
		return e == null ? null : Target.of(e);
	}

	/**
	 * Nearest entity within r passing ok, never the mob itself, or null when none does. On equal
	 * distance the first one listed is kept.
	 */
	@Nullable
	private static LivingEntity nearest(ServerLevel level, KenshiMobBase mob, double r,
			Predicate<LivingEntity> ok) {
		var list = level.m_6443_(LivingEntity.class, mob.m_20191_().m_82400_(r),
				e -> e != mob && e.m_6084_() && ok.test(e));
		LivingEntity best = null;
		double bd = Double.MAX_VALUE;
		for (var e : list) {
			double d = e.m_20280_(mob);
			if (d < bd) {
				bd = d;
				best = e;
			}
		}
		return best;
	}

	/**
	 * Outside a city the loot counts as taken from the player faction.
	 */
	private static FactionId ownerFaction(ServerLevel level, BlockPos p) {
		var c = CrimeHandler.cityAt(level, p);
		return c == null ? FactionId.PLAYER : CityOwnership.currentFaction(level, c).toFactionId();
	}

	/** The loot pouch, else dropped at the mob's feet. */
	private static void pocket(KenshiMobBase mob, ItemStack st) {
		if (!mob.stashLoot(st))
			mob.m_19983_(st);
	}

	private static boolean breakable(BlockState s) {
		var b = s.m_60734_();
		return b instanceof FenceBlock
				|| b instanceof FenceGateBlock
				|| b instanceof IronBarsBlock
				|| b instanceof CropBlock
				|| b instanceof TorchBlock
				|| b instanceof LanternBlock;
	}

	/**
	 * Scans every slot; an empty inventory gives false.
	 */
	private static boolean has(Container inv, Item item) {
		for (int i = 0; i < inv.m_6643_(); i++)
			if (inv.m_8020_(i).m_150930_(item))
				return true;
		return false;
	}

	/**
	 * Shrinks the first matching stack by one and marks the container changed. Returns false if
	 * the item is absent.
	 */
	private static boolean takeOne(Container inv, Item item) {
		for (int i = 0; i < inv.m_6643_(); i++) {
			var st = inv.m_8020_(i);
			if (st.m_150930_(item)) {
				st.m_41774_(1);
				inv.m_6596_();
				return true;
			}
		}
		return false;
	}

	private static void drop(ServerLevel level, ServerPlayer p, ItemStack st) {
		// Spawned just above the player's feet.
		var e = new ItemEntity(level, p.m_20185_(), p.m_20186_() + 0.3, p.m_20189_(), st);
		e.m_32061_();
		level.m_7967_(e);
	}
}
