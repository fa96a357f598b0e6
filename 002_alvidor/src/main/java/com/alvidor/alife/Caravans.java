package com.alvidor.alife;

import com.alvidor.alife.agent.Agent;
import com.alvidor.alife.agent.Member;
import com.alvidor.alife.econ.Quota;
import com.alvidor.city.CityStalls;
import com.alvidor.command.MobTypes;
import com.alvidor.diag.EventJournal;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.entity.npc.patrol.WarPlanner;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.item.KenshiItems;
import com.alvidor.polity.PolityRef;
import com.alvidor.polity.treaty.Treaties;
import com.alvidor.territory.Territories;
import com.alvidor.trade.Board;
import com.alvidor.trade.Ledger;
import com.alvidor.trade.PriceBook;
import com.alvidor.trade.Prosperity;
import com.alvidor.trade.TradeConfig;
import com.alvidor.war.Campaigns;
import com.alvidor.war.siege.Besieged;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Trade by the road. Each in-game day, every town without a caravan on the road looks for the most worthwhile friendly
 * town: goods it has in surplus that the other lacks, and back. The caravan carries real goods taken from the town's
 * stock and pays and earns kats through the {@link Ledger}.
 *
 * <p>On arrival the caravan either trades at once, or, when it is materialized and the town has a stall, makes a visual
 * visit: it leashes its horses at the stall, walks to the plaza and trades there, waits, then returns to the stall and
 * heads home.
 */
public final class Caravans {
  private Caravans() {
  }

  /** Maximum distance between the two towns of a route, in blocks. */
  static final double RANGE = 3000;
  /** Only stock above the norm times this factor counts as surplus, so the shelves are not emptied. */
  static final double SURPLUS = 1.2;
  /** Most units of one good per trip. */
  static final int PER_ITEM = 64;
  /** Total cargo capacity, in units. */
  static final int CARGO_CAP = 256;
  /** Minimum escort size. */
  static final int MIN_ESCORT = 3;
  /** A town counts as supplied if a caravan came within this many days. */
  static final int SUPPLY_DAYS = 3;

  // Stages of the visual visit in a town (the agent's intent stage).
  /** Heading to the nearest stall. */
  static final int VISIT_TO_STALL = 0;
  /** Walking on foot to the plaza. */
  static final int VISIT_TO_MARKET = 1;
  /** Trading: standing at the plaza. */
  static final int VISIT_TRADING = 2;
  /** Going back to the stall to leave. */
  static final int VISIT_BACK = 3;
  /** Ticks a walking step may take before it is skipped. */
  private static final long VISIT_STEP_MAX = 30 * 60L;
  /**
   * 300 ticks standing at the plaza before heading back.
   */
  private static final long VISIT_TRADE_TICKS = 15 * 20L;

  /** Pack slot reserved for the kats. */
  private static final int PURSE_SLOT = 12;
  /** Most kats carried in the pack; the rest stays with the agent. */
  private static final int PURSE_MAX = 64;

  static void daily(ServerLevel level, WorldSim sim, long day) {
    KenshiTerrainDensityFunction tdf = WorldSim.tdf();
    if (tdf == null || level.m_6907_().isEmpty()) {
      return;
    }
    Set<Long> conts = AgentSystem.playerContinents(level);
    List<CitySites.City> towns = new ArrayList<>();
    for (CitySites.City c : CitySites.named(level.m_7328_(), tdf)) {
      // Only towns on the continents returned by playerContinents take part.
      if (c.town() && conts.stream().anyMatch(k -> AgentSystem.onContinent(c, k))) {
        towns.add(c);
      }
    }
    // Only one caravan per home town can be on the road at a time.
    Set<String> onRoad = new HashSet<>();
    for (Agent a : sim.agents()) {
      if (a.kind == Agent.Kind.CARAVAN) {
        onRoad.add(a.homeKey);
      }
    }
    // The seed mixes level.m_7328_() with the day, so the same day gives the same escort sizes and
    // jitter as long as the towns come in the same order.
    Random rng = new Random(level.m_7328_() ^ day * -7046029254386353131L);
    for (CitySites.City o : towns) {
      String ok = Settlement.key(o);
      // A town is skipped while fighting is within 40 blocks beyond its radius.
      if (onRoad.contains(ok) || Campaigns.contested(level, o.cx(), o.cz(), o.radius() + 40)) {
        continue;
      }
      Settlement so = sim.settlement(o);
      // Escort size is 3 to 5. It is drawn before the guard check, so a skipped town still uses up
      // a random value.
      int escort = MIN_ESCORT + rng.nextInt(3);
      if (WarPlanner.safeToSend(so.guard, so.guardMax, 0) < escort) {
        continue; // not enough guards to spare
      }
      CitySites.City best = null;
      int bestScore = 0;
      for (CitySites.City d : towns) {
        // Towns are skipped both by identity and by name, so a town listed twice is never its own
        // partner.
        if (d == o || d.name().equals(o.name())) {
          continue;
        }
        double dx = d.cx() - o.cx();
        double dz = d.cz() - o.cz();
        // Squared distances avoid a square root; 3000 blocks compares against 9,000,000.
        if (dx * dx + dz * dz > RANGE * RANGE || !friendly(level, o, d)
            || Besieged.under(level, new BlockPos(d.cx(), d.flatY(), d.cz()), d.radius())) {
          continue;
        }
        int score = tradeValue(level, sim, o, d) + tradeValue(level, sim, d, o) + rng.nextInt(8);
        if (TradeConfig.npcTreaties() && pacted(level, o, d)) {
          // Integer quarter, for example 10 becomes 12, and a score below 4 gets no bonus.
          score += score / 4; // bonus for a trade treaty
        }
        // The comparison is strict and starts from 0, so a score of 0 never picks a town, and on a
        // tie the earlier town wins.
        if (score > bestScore) {
          bestScore = score;
          best = d;
        }
      }
      // The search loop adds up to 7 random points and a treaty bonus, so a town can be chosen
      // with no real trade; this recheck uses the bare two-way value and drops such routes.
      if (best == null || tradeValue(level, sim, o, best) + tradeValue(level, sim, best, o) <= 0) {
        continue;
      }
      if (cargoFor(level, sim, o, best).isEmpty()) {
        continue; // nothing to load
      }
      dispatch(level, sim, o, best, escort, rng);
    }
  }

  /** Whether the two different NPC factions owning the towns have a trade treaty. */
  private static boolean pacted(ServerLevel level, CitySites.City a, CitySites.City b) {
    FactionId fa = CityOwnership.currentFaction(level, a).toFactionId();
    FactionId fb = CityOwnership.currentFaction(level, b).toFactionId();
    // A pact needs two different NPC factions; towns owned by nobody or by the player never count.
    return fa != fb && fa != FactionId.NONE && fb != FactionId.NONE
        && fa != FactionId.PLAYER && fb != FactionId.PLAYER
        && Treaties.tradeBetween(level, PolityRef.npc(fa), PolityRef.npc(fb));
  }

  /** Goods the origin has in surplus and the destination lacks, capped per item and in total. */
  static Map<String, Integer> cargoFor(ServerLevel level, WorldSim sim, CitySites.City from, CitySites.City to) {
    // Insertion order is kept so dispatch loads goods in the order they were chosen.
    Map<String, Integer> out = new LinkedHashMap<>();
    int room = CARGO_CAP;
    // The stock is iterated over a copy whose order Map.copyOf leaves unspecified, so which goods
    // fill the cap first is not fixed.
    for (Map.Entry<String, Integer> e : Map.copyOf(sim.settlement(from).stock.view()).entrySet()) {
      if (room <= 0) {
        break;
      }
      // Each good is the smallest of the room left, 64, the origin's surplus and the destination's
      // deficit. For example, surplus 100 and deficit 40 gives 40.
      int n = Math.min(room,
          Math.min(PER_ITEM, Math.min(surplus(level, sim, from, e.getKey()), deficit(level, sim, to, e.getKey()))));
      if (n <= 0) {
        continue;
      }
      out.put(e.getKey(), n);
      room -= n;
    }
    return out;
  }

  // ------------------------------------------------------------------
  // Dispatch
  // ------------------------------------------------------------------

  /** Sends a caravan: takes the cargo from the town's stock and sets off toward the destination. */
  public static Agent dispatch(ServerLevel level, WorldSim sim, CitySites.City from, CitySites.City to, int escort,
      Random rng) {
    String fk = Settlement.key(from);
    Settlement so = sim.settlement(from);
    WorldFaction wf = CityOwnership.currentFaction(level, from);
    FactionId fid = wf.toFactionId();
    // Guards are spent before the caravan exists; arrive() credits back only the members still
    // alive on return.
    sim.spendGuard(fk, escort);
    Agent a = new Agent(UUID.randomUUID(), Agent.Kind.CARAVAN, wf, fid, fk, true,
        from.cx(), from.cz(), from.cx(), from.cz(), Bodies.rollPatrol(fid, escort, rng));
    // The cargo is worked out again here, and the cargo records what take() actually returned, not
    // what was asked for.
    for (Map.Entry<String, Integer> e : cargoFor(level, sim, from, to).entrySet()) {
      a.cargo.add(e.getKey(), so.stock.take(e.getKey(), e.getValue()));
    }
    a.travelTo(Settlement.key(to), to.cx(), to.cz(), false);
    sim.addAgent(a);
    EventJournal.write("caravan", String.format("%s → %s: вышел, %d чел., груз %s",
        from.name(), to.name(), escort, a.cargo.view()));
    return a;
  }

  /**
   * The caravan reached its target. Back home it hands over its cargo and kats and disbands. At the destination it
   * starts the visual visit if it is materialized and the town has a stall; otherwise it trades at once and heads home.
   */
  static void arrive(ServerLevel level, WorldSim sim, Agent a) {
    long day = WorldSim.day(level);
    // Clearing the stage first lets the arrival check below start a fresh visit.
    a.intent.toStage(-1, 0L); // reset any visit stage
    if (a.homeward) {
      Settlement home = sim.settlementByKey(a.homeKey);
      EventJournal.write("caravan", String.format("%s: вернулся, привёз %s и %d кат.",
          a.homeKey, a.cargo.view(), a.kats));
      // Cargo and kats go home before the kats are zeroed, so nothing is counted twice.
      a.cargo.moveAllTo(home.stock);
      Ledger.deposit(level, a.homeKey, a.kats, Ledger.Source.CARAVAN);
      a.kats = 0;
      home.lastCaravanDay = day;
      sim.creditGuard(a.homeKey, a.members());
      sim.agents().remove(a);
      return;
    }
    CitySites.City dest = WorldSim.cityByKey(level, a.destKey);
    if (a.materialized && dest != null && a.intent.stage() < 0
        && CityStalls.nearest(level, CityPlan.of(dest, level.m_7328_()), a.x, a.z) != null) {
      a.intent.toStage(VISIT_TO_STALL, level.m_46467_());
      return; // the visual visit starts at the stall
    }
    // trade at once and head home
    trade(level, sim, a);
    Trips.sendHome(a);
  }

  /** Trade in the destination: sells the cargo, then buys what the home town lacks. */
  private static void trade(ServerLevel level, WorldSim sim, Agent a) {
    CitySites.City dest = WorldSim.cityByKey(level, a.destKey);
    CitySites.City home = WorldSim.cityByKey(level, a.homeKey);
    if (dest == null || home == null) {
      return;
    }
    Map<String, Integer> before = Map.copyOf(a.cargo.view());
    sell(level, sim, a, dest);
    // This is the purse as it stands after the sale, and it is also what buy() then spends from.
    int earned = a.kats;
    // the caravan's kats count toward the destination's prosperity
    Prosperity.get(level).supply(a.destKey, earned);
    buy(level, sim, a, dest, home);
    EventJournal.write("caravan", String.format("%s: пришёл в %s, было %s, выручка %d кат., везёт домой %s, осталось %d кат.",
        a.homeKey, dest.name(), before, earned, a.cargo.view(), a.kats));
    // the destination counts as supplied
    sim.settlementByKey(a.destKey).lastCaravanDay = WorldSim.day(level);
  }

  /**
   * Visual visit: leash the horses at the stall, walk to the plaza and trade, wait, go back to the stall and leave.
   * Each walking step is skipped after {@link #VISIT_STEP_MAX} ticks.
   */
  static void visiting(ServerLevel level, WorldSim sim, Agent a, long now) {
    if (a.intent.stage() < 0) {
      return; // no visual visit in progress
    }
    CitySites.City dest = WorldSim.cityByKey(level, a.destKey);
    List<KenshiMobBase> live = a.materialized ? Column.bodies(level, a) : List.of();
    if (dest == null || live.isEmpty()) {
      finishVisit(level, sim, a, live);
      return;
    }
    CityPlan plan = CityPlan.of(dest, level.m_7328_());
    CityStalls.Stall stall = CityStalls.nearest(level, plan, a.x, a.z);
    KenshiMobBase lead = live.get(0);
    // Ticks spent in the current stage.
    long in = now - a.intent.stageSince();
    switch (a.intent.stage()) {
      case VISIT_TO_STALL -> {
        if (stall == null) {
          finishVisit(level, sim, a, live); // no stall: finish right away
          return;
        }
        Trips.steer(level, a, live, stall.stand().m_123341_() + 0.5, stall.stand().m_123343_() + 0.5);
        // Within 4 blocks (squared distance below 16), or after 1800 ticks, the horses are tied
        // anyway.
        if (near(lead, stall.stand(), 4) || in > VISIT_STEP_MAX) {
          tie(level, live, stall);
          next(a, VISIT_TO_MARKET, now);
        }
      }
      case VISIT_TO_MARKET -> {
        Trips.steer(level, a, live, plan.plazaX + 0.5, plan.plazaZ + 0.5);
        // Distance is measured on X and Z only; within 10 blocks counts as arrived.
        if (Math.hypot(lead.m_20185_() - plan.plazaX, lead.m_20189_() - plan.plazaZ) < 10.0
            || in > VISIT_STEP_MAX) {
          // The trade settles once, on leaving this stage; finishVisit only trades again when the
          // stage is still below VISIT_TRADING, so a visit never trades twice.
          trade(level, sim, a); // the trade settles on reaching the plaza
          next(a, VISIT_TRADING, now);
        }
      }
      case VISIT_TRADING -> {
        Trips.steer(level, a, live, plan.plazaX + 0.5, plan.plazaZ + 0.5);
        if (in > VISIT_TRADE_TICKS) {
          next(a, VISIT_BACK, now);
        }
      }
      // This case covers VISIT_BACK and any other stage value.
      default -> { // VISIT_BACK
        if (stall == null) {
          finishVisit(level, sim, a, live);
          return;
        }
        Trips.steer(level, a, live, stall.stand().m_123341_() + 0.5, stall.stand().m_123343_() + 0.5);
        if (near(lead, stall.stand(), 4) || in > VISIT_STEP_MAX) {
          finishVisit(level, sim, a, live);
        }
      }
    }
  }

  private static void next(Agent a, int phase, long now) {
    a.intent.toStage(phase, now);
  }

  private static boolean near(Entity e, BlockPos p, double r) {
    return e.m_20275_(p.m_123341_() + 0.5, e.m_20186_(), p.m_123343_() + 0.5) < r * r;
  }

  /** Dismounts the riders and leashes their horses to the stall's posts in turn. */
  private static void tie(ServerLevel level, List<KenshiMobBase> live, CityStalls.Stall stall) {
    int i = 0;
    for (KenshiMobBase m : live) {
      AbstractHorse horse = m.mount.horse();
      if (horse == null) {
        continue;
      }
      m.m_8127_();
      // Posts are used in turn: with two posts, the third horse goes back to the first. Only
      // riders with a horse advance the counter.
      BlockPos post = stall.posts().get(i++ % stall.posts().size());
      LeashFenceKnotEntity knot = LeashFenceKnotEntity.m_31844_(level, post);
      horse.m_21463_(knot, true);
      horse.m_21573_().m_26573_(); // stop the horse's pathing
    }
  }

  /** Trades if not done yet, unleashes and remounts the horses, removes unused knots and sends the caravan home. */
  private static void finishVisit(ServerLevel level, WorldSim sim, Agent a, List<KenshiMobBase> live) {
    // A stage below VISIT_TRADING means the plaza was never reached, so the trade has not happened
    // yet.
    if (a.intent.stage() < VISIT_TRADING) {
      trade(level, sim, a); // the visit ended before the trade
    }
    // A set, because several horses can share one knot.
    Set<Entity> knots = new HashSet<>();
    for (KenshiMobBase m : live) {
      AbstractHorse horse = m.mount.horse();
      if (horse == null) {
        continue;
      }
      if (horse.m_21524_() instanceof LeashFenceKnotEntity k) {
        knots.add(k);
      }
      horse.m_21455_(true, false); // drop the leash
      if (!m.m_20159_()) {
        m.m_7998_(horse, true); // remount
      }
    }
    for (Entity k : knots) {
      // A knot is removed only when no mob within 12 blocks is still leashed to it, for example a
      // horse of another caravan tied to the same post. Our own leashes were already dropped
      // above, so they do not count.
      if (level.m_6443_(Mob.class, k.m_20191_().m_82400_(12), mob -> mob.m_21524_() == k).isEmpty()) {
        k.m_146870_();
      }
    }
    a.intent.toStage(-1, 0L);
    Trips.sendHome(a);
  }

  // ------------------------------------------------------------------
  // Trade
  // ------------------------------------------------------------------

  /** Sells the cargo to the town treasury at {@link PriceBook} prices, limited by what the treasury can pay. */
  static void sell(ServerLevel level, WorldSim sim, Agent a, CitySites.City dest) {
    String dk = Settlement.key(dest);
    Settlement ds = sim.settlementByKey(dk);
    for (Map.Entry<String, Integer> e : Map.copyOf(a.cargo.view()).entrySet()) {
      int unit = unitPrice(level, dest, e.getKey(), false);
      if (unit <= 0) {
        continue; // no price
      }
      // Integer division: a treasury of 100 at a unit price of 30 affords 3 units.
      int afford = Treasury.of(level, dk) / unit;
      int n = Math.min(e.getValue(), afford);
      if (n <= 0) {
        continue;
      }
      // paid from the town treasury
      a.kats += Ledger.withdraw(level, dk, n * unit, Ledger.Source.CARAVAN);
      ds.stock.add(e.getKey(), a.cargo.take(e.getKey(), n));
    }
  }

  /** Buys from the town at its selling price what the home town lacks. */
  private static void buy(ServerLevel level, WorldSim sim, Agent a, CitySites.City dest, CitySites.City home) {
    String dk = Settlement.key(dest);
    Settlement ds = sim.settlementByKey(dk);
    // Room is counted after selling, so freed cargo space can be refilled.
    int room = CARGO_CAP - a.cargo.total();
    for (Map.Entry<String, Integer> e : Map.copyOf(ds.stock.view()).entrySet()) {
      if (room <= 0 || a.kats <= 0) {
        break;
      }
      int unit = unitPrice(level, dest, e.getKey(), true);
      if (unit <= 0) {
        continue; // no price
      }
      int n = Math.min(room,
          Math.min(PER_ITEM, Math.min(surplus(level, sim, dest, e.getKey()), deficit(level, sim, home, e.getKey()))));
      // Purchases are also capped by the purse: 50 kats at 12 per unit buys at most 4.
      n = Math.min(n, a.kats / unit);
      if (n <= 0) {
        continue;
      }
      int got = ds.stock.take(e.getKey(), n);
      a.cargo.add(e.getKey(), got);
      // Payment is for what the stock actually gave up, which can be less than n.
      a.kats -= got * unit;
      Ledger.deposit(level, dk, got * unit, Ledger.Source.CARAVAN);
      room -= got;
    }
  }

  // ------------------------------------------------------------------
  // Trader's pack
  // ------------------------------------------------------------------

  /**
   * Loads the caravan cargo into the trader's inventory: goods into the slots, kats into the purse slot. What does not
   * fit stays only in the agent's cargo.
   */
  static void loadPack(Agent a, KenshiMobBase mob) {
    mob.seedLootIfNeeded();
    SimpleContainer inv = mob.getPersonalInventory();
    // The inventory is cleared first so the pack mirrors the cargo exactly.
    inv.m_6211_();
    int slot = 0;
    for (Map.Entry<String, Integer> e : a.cargo.view().entrySet()) {
      Item item = BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.m_135820_(e.getKey()));
      if (item == null || item == Items.f_41852_) {
        continue;
      }
      int left = e.getValue();
      // Goods are split into full stacks and slot 12 is skipped. Whatever is left when the slots
      // run out stays only in the agent's cargo.
      while (left > 0 && slot < inv.m_6643_()) {
        if (slot == PURSE_SLOT) {
          slot++;
          continue; // reserved for the kats
        }
        int n = Math.min(left, item.m_7968_().m_41741_());
        inv.m_6836_(slot++, new ItemStack(item, n));
        left -= n;
      }
    }
    // With 150 kats, 64 go into the pack and 86 stay only with the agent.
    a.packKats = Math.min(PURSE_MAX, a.kats);
    if (a.packKats > 0) {
      inv.m_6836_(PURSE_SLOT, new ItemStack(KenshiItems.KAT.get(), a.packKats));
    }
  }

  /** Reads the trader's inventory back into the agent's cargo and kats. */
  static void unloadPack(Agent a, List<KenshiMobBase> live) {
    for (KenshiMobBase m : live) {
      if (m.brain().role() != BehaviorRole.TRADER) {
        continue;
      }
      SimpleContainer inv = m.getPersonalInventory();
      // Only the first trader found is read, and the cargo is cleared only when one is found.
      a.cargo.clear();
      long cash = 0L;
      for (int i = 0; i < inv.m_6643_(); i++) {
        ItemStack st = inv.m_8020_(i);
        if (st.m_41619_()) {
          continue;
        }
        // kats count as money, not cargo
        if (st.m_150930_(KenshiItems.KAT.get())) {
          cash += st.m_41613_();
        } else {
          a.cargo.add(BuiltInRegistries.f_257033_.m_7981_(st.m_41720_()).toString(), st.m_41613_());
        }
      }
      // The pack's contents replace only its share of the purse. For example, kats 150 with
      // packKats 64 and 40 kats left in the pack gives 126. The sum is taken as a long and clamped
      // to the int maximum.
      a.kats = (int) Math.min(Integer.MAX_VALUE, a.kats - a.packKats + cash);
      a.packKats = 0;
      return;
    }
  }

  // ------------------------------------------------------------------
  // Hooks
  // ------------------------------------------------------------------

  /** The first member is the trader carrying the pack; the others mount up if they are cavalry. */
  static void dress(ServerLevel level, Agent a, Member m, int slot, KenshiMobBase mob) {
    // Slot 0 is the trader who carries the pack; the others only mount if they are cavalry.
    if (slot == 0) {
      mob.setRole(BehaviorRole.TRADER);
      loadPack(a, mob);
    } else {
      MobTypes.mountIfCavalry(mob, level);
    }
  }

  /** A dead trader takes the cargo with him. */
  static void bodyDied(Agent a, KenshiMobBase mob) {
    if (mob.brain().role() == BehaviorRole.TRADER) {
      masterDied(a);
    }
  }

  /** The trader is dead ({@link #bodyDied}): the cargo and the kats in his pack are lost. */
  private static void masterDied(Agent a) {
    a.cargo.clear();
    // Only the kats in the pack are lost; the rest of the purse stays with the agent, and the
    // result is never below zero.
    a.kats = Math.max(0, a.kats - a.packKats);
    a.packKats = 0;
  }

  // ------------------------------------------------------------------

  public static boolean supplied(ServerLevel level, String cityKey) {
    Settlement s = WorldSim.get(level).peekSettlement(cityKey);
    // A town with no record, or a negative day, counts as supplied.
    if (s == null || s.lastCaravanDay < 0) {
      return true; // no caravan record yet
    }
    // The bound is inclusive: a caravan on day 10 keeps the town supplied through day 13.
    return WorldSim.day(level) - s.lastCaravanDay <= SUPPLY_DAYS;
  }

  // ------------------------------------------------------------------
  // Trade metrics
  // ------------------------------------------------------------------

  /** How worthwhile a route is: units of goods {@code from} can spare that {@code to} lacks. */
  static int tradeValue(ServerLevel level, WorldSim sim, CitySites.City from, CitySites.City to) {
    Settlement s = sim.settlement(from);
    int v = 0;
    for (String res : s.stock.view().keySet()) {
      // Each good is capped at 64, but the total is not capped at CARGO_CAP, so the value can
      // exceed one trip's load.
      v += Math.min(PER_ITEM, Math.min(surplus(level, sim, from, res), deficit(level, sim, to, res)));
    }
    return v;
  }

  /**
   * Units of a good the town can spare: with the V2 trade the amount the {@link Board} allows to buy, otherwise the
   * stock above the norm times {@link #SURPLUS}.
   */
  public static int surplus(ServerLevel level, WorldSim sim, CitySites.City c, String res) {
    if (TradeConfig.npcTradeV2()) {
      return Board.buyable(level, sim, c, res);
    }
    Settlement s = sim.settlement(c);
    // The norm is raised by 20% and rounded up: a norm of 50 protects 60 units, so a stock of 75
    // spares 15.
    return Math.max(0, s.stock.count(res) - (int) Math.ceil(target(level, s, c, res) * SURPLUS));
  }

  /** Units of a good the town lacks below its norm ({@link #norm}). */
  public static int deficit(ServerLevel level, WorldSim sim, CitySites.City c, String res) {
    Settlement s = sim.settlement(c);
    return Math.max(0, target(level, s, c, res) - s.stock.count(res));
  }

  /** The town's norm stock of a good, from its residents, guard size and demand. */
  public static int norm(ServerLevel level, WorldSim sim, CitySites.City c, String res) {
    return target(level, sim.settlement(c), c, res);
  }

  private static int target(ServerLevel level, Settlement s, CitySites.City c, String res) {
    return Quota.target(res, residents(level, c), s.guardMax, s.demand);
  }

  /** Resident counts per town, cached for the current day. */
  private static final Map<String, Integer> RESIDENTS = new HashMap<>();
  /**
   * Starting at Long.MIN_VALUE makes the first call clear the cache and start a day.
   */
  private static long residentsDay = Long.MIN_VALUE;

  private static int residents(ServerLevel level, CitySites.City c) {
    long day = WorldSim.day(level);
    if (day != residentsDay) {
      RESIDENTS.clear();
      residentsDay = day;
    }
    // Each town's residents are computed once per day, then reused.
    return RESIDENTS.computeIfAbsent(Settlement.key(c),
        k -> Economy.residents(level, PatrolSim.get(level), k, c)).intValue();
  }

  static int unitPrice(ServerLevel level, CitySites.City c, String res, boolean buying) {
    Item item = BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.m_135820_(res));
    // An unknown item id gets price 0, and sell() and buy() skip it.
    if (item == null || item == Items.f_41852_) {
      return 0;
    }
    ItemStack st = new ItemStack(item);
    return PriceBook.unit(level, c, st,
        buying ? PriceBook.Side.BUY_FROM_CITY : PriceBook.Side.SELL_TO_CITY, null);
  }

  /**
   * Both towns held by players: the same player or an ally. One held by a player: that player must
   * not be hostile to the other town's faction. Neither: the same faction, or factions that are
   * not hostile.
   */
  public static boolean friendly(ServerLevel level, CitySites.City a, CitySites.City b) {
    UUID pa = CityOwnership.playerHolderOf(level, a);
    UUID pb = CityOwnership.playerHolderOf(level, b);
    FactionManager fm = FactionManager.get(level);
    FactionId fa = CityOwnership.currentFaction(level, a).toFactionId();
    FactionId fb = CityOwnership.currentFaction(level, b).toFactionId();
    if (pa != null && pb != null) {
      return pa.equals(pb) || Territories.isOwnerOrAlly(level, pa, pb);
    }
    if (pa != null) {
      return !fm.hostileToPlayer(pa, fb);
    }
    if (pb != null) {
      return !fm.hostileToPlayer(pb, fa);
    }
    return fa == fb || !fm.areHostile(fa, fb);
  }
}
