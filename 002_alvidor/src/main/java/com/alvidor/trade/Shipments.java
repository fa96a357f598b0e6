package com.alvidor.trade;

import com.alvidor.alife.Caravans;
import com.alvidor.alife.Settlement;
import com.alvidor.alife.WorldSim;
import com.alvidor.alife.agent.Agent;
import com.alvidor.city.CityHoldings;
import com.alvidor.city.TradePricing;
import com.alvidor.diag.EventJournal;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.item.EconomyHelper;
import com.alvidor.polity.Polity;
import com.alvidor.polity.PolityRef;
import com.alvidor.polity.treaty.Treaties;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.network.SquadSyncHelper;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryData;
import com.alvidor.util.Cadence;
import com.alvidor.util.LoadedChunks;
import com.alvidor.war.Campaign;
import com.alvidor.war.CampaignData;
import com.alvidor.war.Campaigns;
import com.alvidor.war.Cargo;
import com.alvidor.war.Depot;
import com.alvidor.war.Fold;
import com.alvidor.war.Muster;
import com.alvidor.war.Settle;
import com.alvidor.war.Stage;
import com.alvidor.war.Targets;
import com.alvidor.war.siege.Besieged;
import com.alvidor.worldgen.city.CitySites;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The engine room of trade: one entry point to start a shipment, one to recall
 * it, and the rules both share.
 *
 * <p>A shipment rides a {@link Campaign} ({@link Campaign.Kind#CARAVAN}) carrying a
 * {@link Shipment}: it musters, marches, and at the far end trades instead of
 * fighting ({@link #deal}), then walks home and unloads ({@link #settle}).
 *
 * <p>A commit gathers the goods first and pays second; if either step fails the
 * goods taken so far are returned to the warehouse.
 */
public final class Shipments {
    private Shipments() {}

    /** How far a status can be asked about, and how far a hauler ranges. */
    public static final double RANGE = 3000;

    /** Slots per person of the muster. */
    public static final int SLOTS_PER_PERSON = 6;
    /**
     * Units a city takes before its demand starts to sag; also the padding added
     * to the settlement's per-item {@link Caravans#norm} in the volume discount.
     */
    public static final int SELL_FREE = 32;
    /** Settled shipments give up their shipment record this long after being sent. */
    private static final long KEEP_DONE = 48_000L;
    /** Shortest possible leg, in ticks. */
    public static final long MIN_LEG = 3_600L;
    /** Prefix of the daily sold-to-city counters in {@link ShopTaken}. */
    static final String SOLD = "sold:";

    // ── stockpiles ────────────────────────────────────────────────────────

    /** Whose locker a power's shipment draws from: its own yard, else its fief's. */
    public static UUID stockOwner(ServerLevel level, UUID actor, UUID root) {
        // A power with a yard of its own draws from it. Otherwise it draws from its fief root.
        return TerritoryData.get(level).beaconOf(actor) != null ? actor : root;
    }

    /** The rank of a power's back-office, from its lifetime turnover. */
    public static int rankOf(ServerLevel level, UUID root) {
        return TradeRank.of(TradeBook.get(level).turnover(root));
    }

    /** Simultaneous shipments allowed at that rank. */
    public static int maxActive(ServerLevel level, UUID root) {
        return TradeRank.maxActive(rankOf(level, root));
    }

    /** Slots the given number of people can carry. */
    public static int slotsOf(int people) {
        // For example, three people carry 18 slots.
        return people * SLOTS_PER_PERSON;
    }

    /** Leg length by distance, floored at {@link #MIN_LEG}. */
    public static long etaTicks(double dx, double dz) {
        // Distance is divided by 0.12 blocks per tick. A 600-block leg takes 5000 ticks; anything
        // under 432 blocks is floored to 3600.
        return Math.max(MIN_LEG, (long) (Math.hypot(dx, dz) / 0.12));
    }

    // ── volume clause ─────────────────────────────────────────────────────

    /**
     * Price factor for selling {@code itemId} to {@code city} today: full price until
     * something was sold, then falling with the units already sold against the
     * city's norm, down to at most 60 % off.
     */
    public static double saturation(ServerLevel level, CitySites.City city, String itemId) {
        long day = ShopCatalog.dayOf(level);
        int sold = ShopTaken.get(level).of(Settlement.key(city), SOLD + itemId, day);
        if (sold <= 0) return 1.0;
        int norm = Caravans.norm(level, WorldSim.get(level), city, itemId);
        // For example, 20 sold against a norm of 8 gives 20 / 40 = 0.5, so the price factor is
        // 0.5. The factor never drops below 0.4. When nothing has been sold today the norm is
        // never looked up.
        return 1.0 - Math.min(0.6, sold / (double) (norm + SELL_FREE));
    }

    // ── the one commit ────────────────────────────────────────────────────

    /**
     * Launch the draft the actor has open at the screen, in the kind it was opened as
     * (or as a gift).
     *
     * @return {@code null} when the shipment is under way, else the reason it was refused.
     */
    @Nullable
    public static String commit(ServerPlayer actor, List<UUID> squadIds,
                                boolean gift, boolean pass, boolean insure) {
        ServerLevel level = actor.m_284548_();
        DealSessions.Session ses = DealSessions.of(actor.m_20148_());
        // A draft older than 6000 ticks (five minutes at 20 ticks a second) counts as expired.
        if (ses == null || ses.draftId == null || level.m_46467_() - ses.opened > 6000L)
            return "alvidor.trade.err.expired";

        PolityRef me = Polity.of(actor);
        String err = DealSessions.check(actor, ses.cityKey, ses.kind == Shipment.Kind.HOME);
        if (err != null) return err;

        PlayerFactionData pf = PlayerFactionData.get(level);
        UUID root = me.player();
        UUID stock = stockOwner(level, actor.m_20148_(), root);
        BlockPos beacon = TerritoryData.get(level).beaconOf(actor.m_20148_());
        if (beacon == null) beacon = TerritoryData.get(level).beaconOf(root);
        CitySites.City city = WorldSim.cityByKey(level, ses.cityKey);
        String from = Polity.storeKey(level, me);

        // The back-office runs only as many shipments as its rank allows.
        if (activeOf(level, from) >= maxActive(level, root)) return "alvidor.trade.err.busy";

        // Muster the escort; the number of people decides how much can be carried.
        Muster.Taken taken = squadIds.isEmpty() ? null
                : Muster.takeSquads(level, actor.m_20148_(), beacon, squadIds);
        if (taken != null && !taken.ok()) return taken.reasonKey();
        int people = taken == null ? 0 : taken.bodies().size();
        if (people <= 0) return "alvidor.trade.err.no_people";
        int slots = slotsOf(people);
        boolean home = ses.kind == Shipment.Kind.HOME;
        if (!home) {
            // A home run carries no draft goods. Its load is capped by slots in deal instead.
            if (ses.sellStacks > slots || ses.buyStacks > slots)
                return "alvidor.trade.err.too_big";
        }
        // A gift is settled in deal without any buying, so ordered goods would never be bought.
        if (gift && !ses.buys.isEmpty()) return "alvidor.trade.err.gift_buys";

        // Road fees are paid up front together with the bill.
        RouteDanger.Result danger = RouteDanger.of(level, beacon,
                new BlockPos(city.cx(), city.flatY(), city.cz()), me, home);
        // Home runs never buy passes or insurance, and insurance needs sold value to cover.
        pass = pass && !home && danger.danger() > 0.0;          // nothing to pass where there is nothing to fear
        insure = insure && !home && ses.sellValue > 0;
        long passFee = pass ? (long) Math.ceil(TradeConfig.passFee() * ses.sellValue) : 0L;
        long insureFee = insure ? (long) Math.ceil(TradeConfig.insureFee() * ses.sellValue) : 0L;
        long fee = passFee + insureFee;
        // This cheap balance check runs before any goods leave the warehouse. spendTreasury below
        // can still refuse, so that path must return the goods too.
        if (pf.treasuryBalance(root) < Forecast.upfront(ses.buyCost, ses.sellValue, fee))
            return "alvidor.trade.err.no_kats";

        // Gather the goods first, pay second; any failure returns what was taken.
        List<ItemStack> goods = new ArrayList<>();
        for (int[] sl : ses.sells) {
            ItemStack got = Warehouse.take(level, stock, ses.stock.get(sl[0]).sample(), sl[1]);
            // The first stack that cannot be taken aborts the commit, and every stack gathered
            // before it goes back.
            if (got.m_41619_()) { returnGoods(level, stock, from, goods); return "alvidor.trade.err.changed"; }
            goods.add(got);
        }
        // Payment comes only after all goods are in hand, so a refused payment can be undone by
        // returning goods alone, without refunding Kats.
        if (!pf.spendTreasury(actor.m_20148_(),
                Forecast.upfront(ses.buyCost, ses.sellValue, fee), PlayerFactionData.Right.TRADE)) {
            returnGoods(level, stock, from, goods);
            return "alvidor.trade.err.no_kats";
        }

        // recall and byShipment find the caravan by this id, so it must match what the screen
        // holds.
        Shipment s = new Shipment(ses.draftId);             // keep the id the screen was shown
        s.kind = gift ? Shipment.Kind.GIFT : ses.kind;
        s.from = from; s.stockOwner = stock;
        s.to = ses.cityKey; s.toName = city.name();
        s.sent = level.m_46467_(); s.slots = slots;
        s.oneWay = etaTicks(city.cx() - beacon.m_123341_(), city.cz() - beacon.m_123343_());
        // A pass halves the route danger; a richer load lures more raiders.
        s.danger = danger.danger() * (pass ? 0.5 : 1.0) * AmbushModel.lure(Math.max(ses.sellValue, ses.buyCost));
        s.raiders = danger.raiders().name();
        s.pass = pass; s.insured = insure;
        s.passFee = (int) passFee; s.insureFee = (int) insureFee;
        // The insured value is clamped to the int range before narrowing.
        s.insuredValue = insure ? (int) Math.min(Integer.MAX_VALUE, ses.sellValue) : 0;
        // The pass fee goes to the toll city if it accepts it, else it is burned;
        // the insurance fee is always burned.
        if (passFee > 0 && (danger.tollCity() == null
                || Ledger.deposit(level, danger.tollCity(), (int) passFee,
                Ledger.Source.TOLL) <= 0)) {
            Ledger.noteBurn(level, Ledger.Source.TOLL, (int) passFee);
        }
        if (insureFee > 0) Ledger.noteBurn(level, Ledger.Source.INSURANCE, (int) insureFee);
        for (ItemStack g : goods) s.addToHold(g);
        // The purse carried out covers only what purchases exceed sales. Buying for 500 and
        // selling for 300 sends 200 Kats, and sales at the city add to this before buying.
        s.kats = (int) Math.max(0, ses.buyCost - ses.sellValue);
        s.upfront = (int) Forecast.upfront(ses.buyCost, ses.sellValue, fee);   // the bill as displayed
        s.raidCity = danger.tollCity() == null ? "" : danger.tollCity();
        for (int[] b : ses.buys) s.buy.add(ses.catalog.get(b[0]).stack().m_255036_(b[1]));
        DealSessions.finish(actor.m_20148_());               // consumed at commit
        launch(level, actor.m_20148_(), beacon, city, s, taken);

        EventJournal.write("trade", String.format("обоз %s державы %s -> %s: %d чел., "
                + "%d, продаёт %d шт., покупает %d поз., %d кат.",
                s.kind, from, city.name(), people, 0, s.items(), s.buy.size(), s.kats));
        return null;
    }

    // ── shared launch ─────────────────────────────────────────────────────

    /**
     * Wrap a shipment and its escort into the caravan campaign that carries it:
     * the escort is folded into the campaign and its squads are bound to it.
     *
     * @param taken the escort already mustered, or {@code null} for none
     */
    public static void launch(ServerLevel level, UUID owner, BlockPos beacon,
                              CitySites.City city, Shipment s, @Nullable Muster.Taken taken) {
        int people = taken == null ? 0 : taken.bodies().size();
        Campaign c = new Campaign(UUID.randomUUID(), Campaign.Kind.CARAVAN, owner,
                FactionId.PLAYER.name(), Campaign.Intent.LOOT, Campaign.Stance.CAREFUL,
                new Campaign.Origin(TerritoryData.get(level).cityNameOf(owner),
                        beacon.m_123341_(), beacon.m_123342_(), beacon.m_123343_()),
                Targets.ofCity(level, city), new Cargo(), people + s.hired);
        c.haul = s;
        if (taken != null) {
            // Fold each body into the campaign together with its home.
            for (int i = 0; i < taken.bodies().size(); i++)
                c.enlist(Fold.fold(taken.bodies().get(i), taken.homeOf().get(i)));
            for (Squad sq : taken.squads()) { sq.campaign(c.id); c.squads().add(sq.getId()); }
            PlayerSquadData.get(level).m_77762_();
        }
        CampaignData data = CampaignData.get(level);
        data.add(c);
        Campaigns.advance(level, data, c, Stage.MUSTER, "обоз "
                + s.kind + " к " + city.name());
        ServerPlayer sp = level.m_7654_().m_6846_().m_11259_(owner);
        // Only an escort that bound squads needs a squad resync.
        if (sp != null && taken != null) SquadSyncHelper.syncToPlayer(sp);
    }

    /** Return goods to the warehouse; what does not fit is queued as incoming. */
    private static void returnGoods(ServerLevel level, UUID root, String from, List<ItemStack> goods) {
        ShipmentBook book = ShipmentBook.get(level);
        // Stacks the warehouse cannot take are queued as incoming for the store key rather than
        // lost.
        for (ItemStack g : Warehouse.deliver(level, root, goods)) book.addIncoming(from, g);
    }

    // ── status ────────────────────────────────────────────────────────────

    /** Live shipments out of one storefront key. */
    public static int activeOf(ServerLevel level, String storeKey) {
        // The filter must match activeList, or the rank limit and the listed caravans disagree.
        int n = 0;
        for (var c : CampaignData.get(level).all())
            if (c.kind == Campaign.Kind.CARAVAN
                    && c.haul != null && c.haul.from.equals(storeKey)
                    && c.stage() != Stage.CLOSED) n++;
        return n;
    }

    /** The caravans currently out of one storefront key. */
    public static List<Campaign> activeList(ServerLevel level, String storeKey) {
        List<Campaign> out = new ArrayList<>();
        for (var c : CampaignData.get(level).all())
            if (c.kind == Campaign.Kind.CARAVAN
                    && c.haul != null && c.haul.from.equals(storeKey)
                    && c.stage() != Stage.CLOSED) out.add(c);
        return out;
    }

    /**
     * Why the target city's gates are shut to this shipment right now, or
     * {@code null} when it may trade there.
     */
    @Nullable
    public static String gatesShut(ServerLevel level, Campaign c) {
        Shipment s = c.haul;
        CitySites.City city = WorldSim.cityByKey(level, c.target.key());
        // "gone" and the other reasons become the shipment note, so each one needs a note locale
        // key.
        if (s == null || city == null) return "gone";
        PolityRef me = Polity.fromStoreKey(level, s.from);
        UUID holder = CityOwnership.playerHolderOf(level, city);
        if (s.kind == Shipment.Kind.HOME) {
            // A home run needs the city to still be held by the shipper.
            if (!me.isPlayer() || !me.player().equals(holder)) return "lost_city";
        } else {
            // A city held by any player, including the shipper, is closed to trade, gifts and
            // orders; only home runs pass.
            if (holder != null) return "taken";                       // player-held cities do not trade
            if (PriceBook.closed(level, city, me)) return "war";
        }
        if (Besieged.under(level, new BlockPos(city.cx(),
                city.flatY(), city.cz()), city.radius())) return "siege";
        return null;
    }

    /** Turn a hauler back, recording why. */
    public static void turnBack(Campaign c, String why) {
        if (c.haul == null) return;
        c.haul.note = why;
        // The note is always recorded, but only a shipment still on the road changes state.
        if (c.haul.state == Shipment.State.ON_ROAD)
            c.haul.state = Shipment.State.RETURNING;
    }

    /**
     * Do the business: trade sells the cargo for city Kats and buys from the
     * shop; a gift pays in trust; a home run fetches the city's surplus and Kats.
     */
    public static void deal(ServerLevel level, Campaign c) {
        Shipment s = c.haul;
        if (s == null || s.state != Shipment.State.ON_ROAD) return;
        String shut = gatesShut(level, c);
        CitySites.City city = WorldSim.cityByKey(level, c.target.key());
        // The city being gone counts as "gone" even when gatesShut returned null.
        if (shut != null || city == null) { turnBack(c, shut == null ? "gone" : shut); return; }
        WorldSim sim = WorldSim.get(level);
        String dk = Settlement.key(city);
        Settlement ds = sim.settlement(city);
        PolityRef me = Polity.fromStoreKey(level, s.from);

        switch (s.kind) {
            case GIFT -> {
                // The goods go into the city's stock; their worth is paid in trust.
                int worth = 0;
                for (ItemStack st : s.hold) {
                    ds.stock.add(id(st), st.m_41613_());
                    worth += TradePricing.priceOf(st) * st.m_41613_();
                }
                s.hold.clear();
                s.earned = worth;
                trust(level, me, city, worth);
                // settle skips trust for any shipment flagged here, so a gift's worth is credited
                // exactly once.
                s.trusted = true;   // settle must never credit the same gift twice
            }
            case TRADE, ORDER, PURCHASE -> {
                // 1) sell the cargo for city Kats — the city only pays what it can afford.
                boolean broke = false;
                for (ItemStack st : s.hold) {
                    String id = id(st);
                    int unit = (int) Math.round(PriceBook.unit(level, city, st,
                            PriceBook.Side.SELL_TO_CITY, me) * saturation(level, city, id));
                    // Items the city will not pay for stay in the hold and come home as unsold.
                    if (unit <= 0) continue;
                    // The city always takes at least SELL_FREE units of an item, even with no
                    // deficit, and never more than the stack holds.
                    int want = Math.min(st.m_41613_(),
                            Math.max(Caravans.deficit(level, sim, city, id), SELL_FREE));
                    // The city never pays more than its ledger balance allows. When the balance
                    // limits n below want, the leftover is reported as "city_broke" rather than
                    // "not_needed".
                    int n = Math.min(want, Ledger.balance(level, dk) / unit);
                    if (n < want) broke = true;
                    if (n <= 0) continue;
                    // Volume discount for this sale, at most 40 %.
                    double drop = Math.min(0.4, n / (2.0 * (Caravans.norm(level, sim, city, id) + SELL_FREE)));
                    int paid = Ledger.withdraw(level, dk, (int) Math.round(n * unit * (1.0 - drop)),
                            Ledger.Source.TRADE);
                    s.kats += paid; s.earned += paid;
                    s.receipt.add(new Shipment.Line(0, st.m_255036_(n), paid, 0));
                    ShopTaken.get(level).add(dk, SOLD + id, ShopCatalog.dayOf(level), n);
                    ds.stock.add(id, n);
                    st.m_41774_(n);
                }
                s.hold.removeIf(ItemStack::m_41619_);
                // Whatever is left unsold is noted with its reason.
                if (!s.hold.isEmpty()) {
                    s.note = broke ? "city_broke" : "not_needed";
                    for (ItemStack left : s.hold)
                        s.receipt.add(new Shipment.Line(3, left.m_41777_(), 0,
                                broke ? 2 : 3));
                }
                // 2) buy the ordered goods from the city's shop with the Kats carried.
                if (!s.buy.isEmpty()) {
                    List<ShopCatalog.Entry> catalog = ShopCatalog.forCity(level, city, me);
                    long day = ShopCatalog.dayOf(level);
                    int bought = 0;
                    for (ItemStack want : s.buy) {
                        String key = ShopCatalog.keyOf(want);
                        ShopCatalog.Entry e = catalog.stream()
                                .filter(x -> x.key().equals(key)).findFirst().orElse(null);
                        if (e == null) {
                            s.receipt.add(new Shipment.Line(2, want.m_41777_(), 0, 1));
                            continue;
                        }
                        // A unit price of zero or less buys nothing, and the whole order is logged
                        // as missed.
                        int n = Math.min(want.m_41613_(),
                                Math.min(e.qty(), e.unit() <= 0 ? 0 : s.kats / e.unit()));
                        int wanted = want.m_41613_();
                        // Buying a lot raises the price (at most 40 %); lower n until the
                        // cost fits the Kats carried.
                        int cost = 0;
                        // Each step lowers n by one until the marked-up cost fits the purse. With
                        // unit 10, qty 18 and 105 Kats carried, n = 10 costs round(10 × 10 × 1.10)
                        // = 110, which is too much, so n = 9 costs round(9 × 10 × 1.09) = 98. The
                        // 32 here pads the shop quantity as SELL_FREE pads the norm when selling.
                        for (; n > 0; n--) {
                            cost = (int) Math.round(n * e.unit()
                                    * (1.0 + Math.min(0.4,
                                    n / (2.0 * (e.qty() + 32)))));
                            if (cost <= s.kats) break;
                        }
                        // Unbought units say whether the shop was short or the purse was.
                        if (n < wanted)
                            s.receipt.add(new Shipment.Line(2,
                                    want.m_255036_(wanted - Math.max(n, 0)), 0,
                                    e.qty() < wanted ? 1 : 2));
                        if (n > 0) {
                            s.kats -= cost; s.spent += cost;
                            s.receipt.add(new Shipment.Line(1, want.m_255036_(n), cost, 0));
                            Ledger.deposit(level, dk, cost, Ledger.Source.TRADE);
                            ShopTaken.get(level).add(dk, key, day, n);
                            // plain goods are also drawn from the settlement's stock
                            String rid = id(want);
                            if (want.m_41783_() == null && ds.stock.count(rid) > 0)
                                ds.stock.take(rid, Math.min(n, ds.stock.count(rid)));
                            s.addToHold(want.m_255036_(n));
                            bought += n;
                        }
                    }
                    // This note is set only when the trip neither bought anything nor kept any
                    // unsold cargo.
                    if (bought == 0 && s.hold.isEmpty()) s.note = "nothing_to_sell";
                }
            }
            case HOME -> {
                // Fetch surplus goods, capped to what the shipment can carry.
                int room = s.slots;
                for (var e : CityHoldings.takeSurplus(level, city, room).entrySet()) {
                    Item item = BuiltInRegistries.f_257033_
                            .m_7745_(ResourceLocation.m_135820_(e.getKey()));
                    // Surplus ids that resolve to no item are skipped.
                    if (item != null && item != Items.f_41852_)
                        s.addToHold(new ItemStack(item, e.getValue()));
                }
                // The city's whole Kats balance travels home too.
                s.kats = Ledger.withdraw(level, dk, Ledger.balance(level, dk),
                        Ledger.Source.COLLECT);
            }
            default -> { }
        }
        s.state = Shipment.State.RETURNING;
        if (s.kind != Shipment.Kind.HOME) {
            // Record the supply against whoever holds the city.
            UUID holder = CityOwnership.playerHolderOf(level, city);
            // With no player holding the city, the supply is credited to the NPC faction that owns
            // it.
            PolityRef owner = holder != null
                    ? Polity.of(level, holder)
                    : PolityRef.npc(
                    CityOwnership.currentFaction(level, city).toFactionId());
            Treaties.noteSupply(level, me, owner,
                    s.earned);
        }
        // Every kind, including a home run, reports its earnings to the city's prosperity.
        Prosperity.get(level).supply(dk, s.kind == Shipment.Kind.GIFT ? s.earned : s.earned);
        sim.m_77762_(); CampaignData.get(level).m_77762_();
        EventJournal.write("trade", String.format("обоз %s у %s: выручка %d, "
                + "потрачено %d, везёт %d шт. и %d кат.", s.kind, city.name(), s.earned, s.spent,
                s.items(), s.kats));
    }

    /**
     * Unload a returned shipment at its home: goods into the warehouse (overflow to
     * the depot), or dropped on the ground when the owner is gone or not a player.
     *
     * @return {@code true} when closed here, {@code false} while home is not loaded.
     */
    public static boolean settle(ServerLevel level, Campaign c) {
        Shipment s = c.haul;
        if (s == null) return true;
        BlockPos home = new BlockPos(c.origin.x(), c.origin.y(), c.origin.z());
        // A block coordinate shifted by 4 is its chunk coordinate. Settling waits, returning
        // false, until the home chunk is loaded, and is retried later.
        if (!LoadedChunks.chunk(level, home.m_123341_() >> 4, home.m_123343_() >> 4)) return false;
        int stood = Settle.standUp(level, c, home);
        PolityRef me = Polity.fromStoreKey(level, s.from);
        // Counts are captured before the hold and purse are emptied, so the messages below report
        // what actually came home.
        int items = s.items(), kats = s.kats;
        List<ItemStack> unsorted = List.of();
        boolean justSettled = false;
        // Unloading, crediting and turnover happen only on the first call. A repeated call on a
        // settled shipment only re-sends the short notice.
        if (!s.state.done()) {
            justSettled = true;
            ShipmentBook book = ShipmentBook.get(level);
            if (c.ownerGone || !me.isPlayer()) {
                // No player owner to receive them: the goods are dropped at home.
                for (ItemStack st : s.hold)
                    level.m_7967_(new ItemEntity(level,
                            home.m_123341_() + 0.5, home.m_123342_() + 1.2, home.m_123343_() + 0.5,
                            st.m_41777_()));
            } else {
                // What the warehouse cannot hold is unloaded into the depot.
                UUID stock = s.stockOwner != null ? s.stockOwner : me.player();
                unsorted = Warehouse.deliver(level, stock, s.hold);
                if (!unsorted.isEmpty())
                    Depot.unload(level, home,
                            Territories.beaconRadius(level, stock), unsorted);
            }
            s.hold.clear();
            // Kats brought home by a non-player power are not credited anywhere, yet the purse is
            // still zeroed.
            if (s.kats > 0 && me.isPlayer())
                PlayerFactionData.get(level).depositTreasury(me.player(), s.kats);
            s.kats = 0;
            // Trade not yet credited as trust is credited now, doubled during a trade event.
            CitySites.City city = WorldSim.cityByKey(level, s.to);
            if (!s.trusted && city != null && s.earned + s.spent > 0) {
                trust(level, me, city, (s.earned + s.spent)
                        * (TradeEvents.active(level, city) ? 2 : 1));
                s.trusted = true;
            }
            s.state = Shipment.State.SETTLED;
            book.put(s);
            // Turnover counts toward the back-office rank.
            if (me.isPlayer())
                TradeBook.get(level).addTurnover(me.player(), (long) s.earned + s.spent);
            EventJournal.write("trade", "обоз " + s.kind + " державы " + s.from
                    + " вернулся и сдан");
        }
        ServerPlayer sp = c.owner == null ? null
                : level.m_7654_().m_6846_().m_11259_(c.owner);
        // A freshly settled trade gets the full receipt; anything else a short notice.
        if (sp != null && !c.ownerGone && justSettled
                && s.kind == Shipment.Kind.TRADE && !s.receipt.isEmpty()) {
            report(sp, s, kats, stood, unsorted);
        } else if (sp != null && !c.ownerGone) {
            // Every note value, including those from gatesShut, must have a matching
            // "alvidor.trade.note." locale key.
            sp.m_5661_(Component.m_237110_(s.note.isEmpty()
                            ? "alvidor.trade.msg.back" : "alvidor.trade.msg.back_note",
                    s.toName, kats, items, stood,
                    s.note.isEmpty() ? "" : Component.m_237115_("alvidor.trade.note." + s.note)), false);
        }
        return true;
    }

    /**
     * The receipt: each sold, bought, missed and unsold line, then the cash
     * netted against the upfront bill, fees, ambush losses and where the goods went.
     */
    private static void report(ServerPlayer sp, Shipment s, int returned, int stood,
                               List<ItemStack> unsorted) {
        sp.m_5661_(Component.m_237110_("alvidor.trade.rc.head", s.toName, stood), false);
        for (Shipment.Line l : s.receipt) {
            Component item = Component.m_237113_(
                    l.stack().m_41613_() + "× ").m_7220_(l.stack().m_41786_());
            switch (l.type()) {
                case 0 -> sp.m_5661_(Component.m_237110_("alvidor.trade.rc.sold",
                        item, l.kats()), false);
                case 1 -> sp.m_5661_(Component.m_237110_("alvidor.trade.rc.bought",
                        item, l.kats()), false);
                case 2 -> sp.m_5661_(Component.m_237110_("alvidor.trade.rc.missed", item,
                        Component.m_237115_("alvidor.trade.rc.why." + l.why())),
                        false);
                default -> sp.m_5661_(Component.m_237110_("alvidor.trade.rc.unsold",
                        item, Component.m_237115_("alvidor.trade.rc.why." + l.why())), false);
            }
        }
        // For example, 200 paid up front and 350 brought back prints "+150". A loss prints its own
        // minus sign.
        int fees = s.passFee + s.insureFee, net = returned - s.upfront;
        sp.m_5661_(Component.m_237110_("alvidor.trade.rc.cash", s.upfront, returned), false);
        if (fees > 0)
            sp.m_5661_(Component.m_237110_("alvidor.trade.rc.fees", fees), false);
        sp.m_5661_(Component.m_237110_("alvidor.trade.rc.net",
                (net >= 0 ? "+" : "") + net), false);
        if (s.lostValue > 0 || s.ambushes > 0)
            sp.m_5661_(Component.m_237110_("alvidor.trade.rc.ambush",
                    s.ambushes, s.lostValue), false);
        sp.m_5661_(Component.m_237115_(unsorted.isEmpty()
                ? "alvidor.trade.rc.stored" : "alvidor.trade.rc.stored_depot"), false);
    }

    // ── recall ────────────────────────────────────────────────────────────

    /** Recall one of the actor's outbound shipments that is still on the road. */
    @Nullable
    public static String recall(ServerPlayer actor, UUID id) {
        ServerLevel level = actor.m_284548_();
        PolityRef me = Polity.of(actor);
        Campaign c = byShipment(level, id);
        // byShipment only returns campaigns with a haul, so c.haul is set past this check.
        if (c == null || !me.isPlayer()
                || !Polity.is(level, me, c.haul.from))
            return "alvidor.trade.err.gone";
        if (!PlayerFactionData.get(level).may(actor.m_20148_(),
                PlayerFactionData.Right.TRADE)) return "alvidor.trade.err.no_right";
        // Once the campaign is homeward or the shipment has left the road, a recall would change
        // nothing.
        if (c.haul.state != Shipment.State.ON_ROAD || c.stage() == Stage.HOMEWARD)
            return "alvidor.trade.err.cant_recall";
        c.haul.recalled = true;
        c.haul.state = Shipment.State.RETURNING;
        Campaigns.advance(level, CampaignData.get(level), c, Stage.HOMEWARD, "обоз отозван");
        return null;
    }

    /** The caravan campaign carrying a shipment id, if any. */
    @Nullable
    private static Campaign byShipment(ServerLevel level, UUID id) {
        for (var c : CampaignData.get(level).all())
            if (c.kind == Campaign.Kind.CARAVAN && c.haul != null && c.haul.id.equals(id))
                return c;
        return null;
    }

    // ── treasury ──────────────────────────────────────────────────────────

    /**
     * Move Kats from the actor's pocket into the faction treasury, gated on
     * {@code TREASURY}.  Returns {@code null} on success or a locale key on refusal.
     */
    @Nullable
    public static String deposit(ServerPlayer actor, long kats) {
        PolityRef me = Polity.of(actor);
        if (!me.isPlayer()) return "alvidor.trade.err.no_polity";
        PlayerFactionData pf = PlayerFactionData.get(actor.m_284548_());
        if (!pf.may(actor.m_20148_(), PlayerFactionData.Right.TREASURY))
            return "alvidor.trade.err.no_right";
        long have = EconomyHelper.katBalance(actor);
        // Deposits are clamped to what the pocket holds. Withdrawals are clamped to the treasury
        // balance.
        long n = Math.min(kats, have);
        if (n <= 0) return "alvidor.trade.err.no_pocket";
        if (!EconomyHelper.tryRemoveKats(actor, n)) return "alvidor.trade.err.no_pocket";
        pf.depositTreasury(me.player(), n);
        EventJournal.write("trade", actor.m_36316_().getName() + " внёс в казну "
                + n + " кат.");
        return null;
    }

    /**
     * Move Kats from the faction treasury into the actor's pocket, gated on
     * {@code TREASURY}.  Returns {@code null} on success or a locale key on refusal.
     */
    @Nullable
    public static String withdraw(ServerPlayer actor, long kats) {
        PolityRef me = Polity.of(actor);
        if (!me.isPlayer()) return "alvidor.trade.err.no_polity";
        PlayerFactionData pf = PlayerFactionData.get(actor.m_284548_());
        if (!pf.may(actor.m_20148_(), PlayerFactionData.Right.TREASURY))
            return "alvidor.trade.err.no_right";
        long n = Math.min(kats, pf.treasuryBalance(me.player()));
        if (n <= 0) return "alvidor.trade.err.no_treasury";
        if (!pf.spendTreasury(actor.m_20148_(), n)) return "alvidor.trade.err.no_treasury";
        EconomyHelper.giveKats(actor, n);
        return null;
    }

    // ── goodwill ──────────────────────────────────────────────────────────

    /**
     * Raise the trust of the faction holding the city toward the player's power,
     * by 1–4 for the worth delivered, more under a trade treaty.
     */
    static void trust(ServerLevel level, PolityRef me, CitySites.City city, int worth) {
        if (!me.isPlayer() || worth <= 0) return;
        FactionId f =
                CityOwnership.currentFaction(level, city).toFactionId();
        // Unowned and player-held cities grant no faction trust.
        if (f == FactionId.NONE
                || f == FactionId.PLAYER) return;
        // Trust grows by worth / 100, kept between 1 and 4: 50 gives 1, 250 gives 2, 1000 gives 4.
        int n = Math.max(1, Math.min(4, worth / 100));
        // A trade treaty with this faction adds half again, at least one.
        if (Treaties.tradeBetween(level, me, PolityRef.npc(f))) {
            // A treaty raises 1 to 2, 2 to 3 and 4 to 6.
            n += Math.max(1, n / 2);
        }
        FactionManager.get(level).changeTrust(me, PolityRef.npc(f), n);
    }

    // ── server tick ───────────────────────────────────────────────────────

    /** The last in-game day prosperity was rolled for. */
    private static long lastProsDay = Long.MIN_VALUE;

    /** Run once from the server tick. */
    public static void tick(ServerLevel level) {
        long now = level.m_46467_();
        // Migration runs once per running server (one loaded world), on the first level ticked.
        if (migratedOn.get() != level.m_7654_()) {
            migratedOn = new WeakReference<>(level.m_7654_()); migrateLegacy(level);
        }
        DealSessions.sweep(level);
        // A day is 24000 ticks. lastProsDay starts at Long.MIN_VALUE, so the first tick always
        // rolls prosperity.
        long dayNow = level.m_46468_() / 24000L;
        if (dayNow != lastProsDay) {
            lastProsDay = dayNow;
            Prosperity.get(level).daily(level, dayNow);
        }
        // Drop finished shipment records once they are old enough.
        ShipmentBook book = ShipmentBook.get(level);
        if (!book.all().isEmpty()) {
            for (Shipment s : new ArrayList<>(book.all()))
                if (s.state.done() && now - s.sent > KEEP_DONE) book.remove(s.id);
        }
        if (Cadence.due(now, 20, 100)) deliverIncoming(level);
        // Standing routes run on the same cadence as incoming deliveries, shifted by 40 ticks.
        if (Cadence.due(now + 40L, 20, 100)) StandingRoutes.tick(level);
    }

    /** The server whose world the legacy migration last ran for; weak, so a stopped server is not kept. */
    private static WeakReference<MinecraftServer> migratedOn = new WeakReference<>(null);

    /**
     * Convert shipments of the old agent-based transport: agents carrying a
     * shipment are removed, and open shipments no campaign carries are closed —
     * their goods queued as incoming, their Kats returned to the treasury.
     */
    private static void migrateLegacy(ServerLevel level) {
        ShipmentBook book = ShipmentBook.get(level);
        WorldSim sim = WorldSim.get(level);
        int moved = 0;
        // The agent list is copied because agents are removed while iterating.
        for (Agent a : new ArrayList<>(sim.agents())) {
            if (a.shipmentId == null) continue;
            sim.agents().remove(a);
            moved++;
        }
        for (Shipment s : new ArrayList<>(book.all())) {
            if (s.state.done()) continue;
            // Only open shipments with no caravan are closed here. Their goods are queued rather
            // than delivered.
            if (activeCampaign(level, s.id)) continue;            // a caravan carries it
            for (ItemStack st : s.hold) book.addIncoming(s.from, st);
            s.hold.clear();
            PolityRef me = Polity.fromStoreKey(level, s.from);
            if (s.kats > 0 && me.isPlayer())
                PlayerFactionData.get(level).depositTreasury(me.player(), s.kats);
            s.kats = 0;
            s.state = Shipment.State.SETTLED;
            s.note = "legacy";
            book.touch();
            moved++;
        }
        if (moved > 0) EventJournal.write("trade", "перенесено обозов прежнего устройства: " + moved);
    }

    private static boolean activeCampaign(ServerLevel level, UUID shipment) {
        return byShipment(level, shipment) != null;
    }

    /**
     * Move queued incoming goods into the warehouses of player powers; what still
     * does not fit stays queued.
     */
    public static void deliverIncoming(ServerLevel level) {
        ShipmentBook book = ShipmentBook.get(level);
        for (String key : book.incomingKeys()) {
            PolityRef p = Polity.fromStoreKey(level, key);
            // Queues of non-player powers are left untouched.
            if (!p.isPlayer()) continue;
            List<ItemStack> left = Warehouse.deliver(level, p.player(), book.incoming(key));
            book.incoming(key).clear();
            // Whatever the warehouse refused is queued again to retry on a later pass.
            for (ItemStack st : left) book.addIncoming(key, st);   // warehouse full — wait for space
            book.trimIncoming(key);
        }
    }

    private static String id(ItemStack st) {
        return BuiltInRegistries.f_257033_
                .m_7981_(st.m_41720_()).toString();
    }

}
