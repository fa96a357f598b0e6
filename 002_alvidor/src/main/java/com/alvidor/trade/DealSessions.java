package com.alvidor.trade;

import com.alvidor.alife.Routes;
import com.alvidor.alife.WorldSim;
import com.alvidor.city.CityHoldings;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.polity.Polity;
import com.alvidor.polity.PolityRef;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.SquadEnlist;
import com.alvidor.territory.TerritoryData;
import com.alvidor.war.Intel;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side dealmaker sessions: one open counter per player against a city, expiring after
 * {@link #TTL} ticks. Sell prices are fixed when the session opens, and quotes refer to the
 * session's catalog and stock lists by index.
 *
 * <p>Sessions live only in memory: a restart closes every counter.</p>
 */
public final class DealSessions {
    private DealSessions() {}

    /** Five minutes at 20 tps. */
    public static final long TTL = 20 * 60 * 5;

    /**
     * One player's counter. The catalog, stock and sellPrice lists are filled once, when the
     * session opens. The quote fields (draftId, sells, buys, totals and stack counts) are
     * rewritten by every next().
     */
    public static final class Session {
        public final UUID player;
        public final String cityKey;
        public final Shipment.Kind kind;
        public final long opened;
        /** What the city sells, as posted when the session opened. */
        public final List<ShopCatalog.Entry> catalog = new ArrayList<>();
        /** Your sellable stock as the deal opens, in warehouse order. {@code stock} and
        * {@code sellPrice} index the same way; the client only ever sees and sends back indices. */
        public final List<Warehouse.Entry> stock = new ArrayList<>();
        public int[] sellPrice = new int[0];
        /** How many of your stock entries this city won't take (zero price). */
        public int unsellable;
        /** Id of the current quoted draft; cleared on every re-quote. */
        public UUID draftId;
        /** Quoted Sell and Buy lines as (index, qty). */
        public final List<int[]> sells = new ArrayList<>();
        public final List<int[]> buys = new ArrayList<>();
        public long sellValue, buyCost;
        public int sellStacks, buyStacks;

        Session(UUID player, String cityKey, Shipment.Kind kind, long opened) {
            this.player = player;
            this.cityKey = cityKey;
            this.kind = kind;
            this.opened = opened;
        }
    }

    /**
     * Keyed by player id, so each player has at most one session; a second put replaces the first.
     */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

    @Nullable public static Session of(UUID player) {
        return SESSIONS.get(player);
    }

    /**
     * Open a dealmaker against a foreign city. Returns the refusal key, or null on success.
     */
    @Nullable
    public static String open(ServerPlayer actor, String cityKey) {
        return open(actor, cityKey, false);
    }

    /**
     * Opens the trade counter; {@code silent} skips sending the deal view to the client.
     */
    @Nullable
    public static String open(ServerPlayer actor, String cityKey, boolean silent) {
        ServerLevel level = actor.m_284548_();
        String err = check(actor, cityKey, false);
        // A refusal returns before cancel, so a refused open leaves any existing counter in place.
        if (err != null) return err;

        // One counter at a time: re-opening replaces it.
        cancel(actor);
        PolityRef me = Polity.of(actor);
        CitySites.City city = WorldSim.cityByKey(level, cityKey);
        // The TTL is counted from this tick and re-quoting never moves it, so a session expires
        // five minutes after opening however active it is.
        Session s = new Session(actor.m_20148_(), cityKey, Shipment.Kind.TRADE, level.m_46467_());

        // The buy side is the shop's posted menu.
        s.catalog.addAll(ShopCatalog.forCity(level, city, me));

        // What this city will give for your stock, fixed at the moment the deal opens.
        List<Integer> price = new ArrayList<>();
        // Your side of the deal is the warehouse stock of the shipping owner.
        for (Warehouse.Entry e : Warehouse.stock(
                level, Shipments.stockOwner(level, actor.m_20148_(), me.player()))) {
            String rid = BuiltInRegistries.f_257033_.m_7981_(e.sample().m_41720_()).toString();
            // The sell price is scaled by the city's saturation for this item; anything priced at
            // zero is counted as unsellable and left out of the stock list.
            int unit = (int) Math.round(PriceBook.unit(level, city, e.sample(),
                    PriceBook.Side.SELL_TO_CITY, me) * Shipments.saturation(level, city, rid));
            // PriceBook.unit gives at least 1 for any priced item. A zero here therefore means no
            // price, a city at war, or saturation scaling the price below 0.5 before rounding.
            if (unit <= 0) { s.unsellable++; continue; }
            s.stock.add(e); price.add(unit);
        }
        // sellPrice[i] prices stock.get(i). Skipped items leave no gap, so the indices cover
        // sellable entries only.
        s.sellPrice = price.stream().mapToInt(Integer::intValue).toArray();

        SESSIONS.put(actor.m_20148_(), s);
        if (!silent) TradePacket.sendView(actor, "deal", dealTag(level, actor, s, city, me));
        return null;
    }

    /**
     * Open a Home session against a town your side holds: an empty draft, shown straight on the
     * convoy page. Returns the refusal key, or null on success.
     */
    @Nullable
    public static String openHome(ServerPlayer actor, String cityKey) {
        ServerLevel level = actor.m_284548_();
        String err = check(actor, cityKey, true);
        if (err != null) return err;
        CitySites.City city = WorldSim.cityByKey(level, cityKey);
        // Refuse when the town has neither surplus goods nor kats in its till.
        if (CityHoldings.surplusTotal(level, city) <= 0 && Ledger.balance(level, cityKey) <= 0)
            return "alvidor.msg.city.nothing_yet";
        // Cancelled only after every refusal has passed, as in open.
        cancel(actor);
        Session s = new Session(actor.m_20148_(), cityKey, Shipment.Kind.HOME, level.m_46467_());
        // A Home draft gets its id at once with empty lines. next() refuses Home sessions, so this
        // draft is never re-quoted.
        s.draftId = UUID.randomUUID();
        SESSIONS.put(actor.m_20148_(), s);
        TradePacket.sendView(actor, "convoy", convoyTag(level, actor, s));
        return null;
    }

    /** The checks both modes share: a player polity with the trade right, a beacon, a town that is
     * yours (Home) or not player-held (Trade), range and war for Trade only, and a road. */
    @Nullable
    static String check(ServerPlayer actor, String cityKey, boolean home) {
        ServerLevel level = actor.m_284548_();
        PolityRef me = Polity.of(actor);
        if (!me.isPlayer()) return "alvidor.trade.err.no_polity";
        if (!PlayerFactionData.get(level).may(actor.m_20148_(), PlayerFactionData.Right.TRADE))
            return "alvidor.trade.err.no_right";
        // Your own beacon, else the polity leader's.
        BlockPos beacon = TerritoryData.get(level).beaconOf(actor.m_20148_());
        if (beacon == null) beacon = TerritoryData.get(level).beaconOf(me.player());
        if (beacon == null) return "alvidor.trade.err.no_beacon";
        CitySites.City city = WorldSim.cityByKey(level, cityKey);
        if (city == null || !city.town()) return "alvidor.trade.err.no_city";
        // Null when no player holds the town.
        UUID holder = CityOwnership.playerHolderOf(level, city);
        // Home needs a town you hold; Trade refuses any player-held town.
        if (home ? !me.player().equals(holder) : holder != null)
            return home ? "alvidor.trade.err.not_yours" : "alvidor.trade.err.player_city";
        // Trade range: 3000 blocks from the beacon.
        double dx = city.cx() - beacon.m_123341_(), dz = city.cz() - beacon.m_123343_();
        // The distance is compared squared, on x and z only: 3000² = 9,000,000, so no square root
        // is needed.
        if (!home && dx * dx + dz * dz > 9E06) return "alvidor.trade.err.far";
        // A war closes the city to Trade only. Home skips both the range check and the war check.
        if (!home && PriceBook.closed(level, city, me)) return "alvidor.trade.err.war";
        // The road check applies to both modes.
        if (!Routes.reachable(level, beacon.m_123341_(), beacon.m_123343_(), city.cx(), city.cz()))
            return "alvidor.trade.err.no_road";
        return null;
    }

    /** Re-quote the deal and re-send the convoy page. Returns null on success or the refusal key.
     * Indices refer to the lists fixed when the session opened. */
    @Nullable
    public static String next(ServerPlayer actor,
                              List<Integer> buyIdx, List<Integer> buyQty,
                              List<Integer> sellIdx, List<Integer> sellQty) {
        return next(actor, buyIdx, buyQty, sellIdx, sellQty, false);
    }

    /** {@link #next}'s backend; {@code silent} skips sending the convoy view to the client. */
    @Nullable
    public static String next(ServerPlayer actor,
                              List<Integer> buyIdx, List<Integer> buyQty,
                              List<Integer> sellIdx, List<Integer> sellQty, boolean silent) {
        Session s = SESSIONS.get(actor.m_20148_());
        ServerLevel level = actor.m_284548_();
        // Only Trade sessions can be re-quoted. A Home session, a missing one or a stale one all
        // report expired, even if sweep has not removed it yet.
        if (s == null || s.kind != Shipment.Kind.TRADE
                || level.m_46467_() - s.opened > TTL)
            return "alvidor.trade.err.expired";
        PolityRef me = Polity.of(actor);
        // Any re-quote invalidates the previous draft.
        s.draftId = null; s.sells.clear(); s.buys.clear();
        // Cleared before validation, so any refusal below leaves draftId null and no earlier quote
        // usable.
        s.sellValue = 0; s.buyCost = 0; s.sellStacks = 0; s.buyStacks = 0;

        // At most 64 buy lines; a mismatched pair of lists is cut to the shorter one, and extra
        // entries are ignored.
        int n = Math.min(buyIdx.size(), Math.min(buyQty.size(), 64));
        for (int i = 0; i < n; i++) {
            int idx = buyIdx.get(i), q = buyQty.get(i);
            // A bad index or a non-positive quantity skips that line instead of refusing the
            // quote.
            if (idx < 0 || idx >= s.catalog.size() || q <= 0) continue;
            ShopCatalog.Entry e = s.catalog.get(idx);
            // Never quote more than the posted quantity, counting earlier lines for this index.
            q = (int) Math.min(q, e.qty() - quoted(s.buys, idx));
            if (q <= 0) continue;
            s.buys.add(new int[]{idx, q});
            // Widened to long before multiplying, so a large quantity times a large unit price
            // cannot overflow int.
            s.buyCost += (long) q * e.unit();
            // Rounds up to whole stacks. For example, q = 65 with a divisor of 64 gives 2.
            s.buyStacks += (q + e.stack().m_41741_() - 1) / e.stack().m_41741_();
        }
        // Sell lines are capped at 512, with the same truncation rule as buys.
        int m = Math.min(sellIdx.size(), Math.min(sellQty.size(), 512));
        for (int i = 0; i < m; i++) {
            int idx = sellIdx.get(i), q = sellQty.get(i);
            if (idx < 0 || idx >= s.stock.size() || q <= 0) continue;
            Warehouse.Entry e = s.stock.get(idx);
            // The warehouse must still hold the quoted amount, counting earlier lines for this index.
            if (Warehouse.count(level,
                    Shipments.stockOwner(level, actor.m_20148_(), me.player()), e.sample())
                    < (long) q + quoted(s.sells, idx))
                return "alvidor.trade.err.changed";
            s.sells.add(new int[]{idx, q});
            // Uses the price fixed at open, not a fresh quote.
            s.sellValue += (long) q * s.sellPrice[idx];
            s.sellStacks += (q + e.sample().m_41741_() - 1) / e.sample().m_41741_();
        }
        // An all-skipped request also leaves draftId null.
        if (s.sells.isEmpty() && s.buys.isEmpty()) return "alvidor.trade.err.nothing_picked";
        // A fresh id per quote.
        s.draftId = UUID.randomUUID();
        if (!silent) TradePacket.sendView(actor, "convoy", convoyTag(level, actor, s));
        return null;
    }

    /** Total quantity already quoted for {@code idx} in the given lines. */
    private static long quoted(List<int[]> lines, int idx) {
        long sum = 0;
        for (int[] l : lines) if (l[0] == idx) sum += l[1];
        return sum;
    }

    /**
     * Removing a player without a session does nothing.
     */
    public static void cancel(ServerPlayer actor) { SESSIONS.remove(actor.m_20148_()); }
    /** Close a player's session. */
    static void finish(UUID player) { SESSIONS.remove(player); }

    /** Drop every session older than {@link #TTL}. */
    public static void sweep(ServerLevel level) {
        long now = level.m_46467_();
        // Age is measured from opened, matching the expiry test in next().
        SESSIONS.values().removeIf(s -> now - s.opened > TTL);
    }

    // ───── view tags ─────

    private static CompoundTag dealTag(ServerLevel level, ServerPlayer actor, Session s,
                                       CitySites.City city, PolityRef me) {
        CompoundTag t = new CompoundTag();
        PlayerFactionData pf = PlayerFactionData.get(level);
        t.m_128359_("city", city.name());
        t.m_128359_("cityKey", s.cityKey);
        t.m_128359_("spec", ShopCatalog.specialty(level, city));
        t.m_128356_("treasury", pf.treasuryBalance(me.player()));
        // This city's till.
        t.m_128356_("till", Ledger.balance(level, s.cityKey));
        BlockPos beacon = TerritoryData.get(level).beaconOf(actor.m_20148_());
        if (beacon == null) beacon = TerritoryData.get(level).beaconOf(me.player());
        // ETA is shown as round-trip minutes derived from the one-way tick count.
        t.m_128405_("eta", Forecast.roundTripMinutes(Shipments.etaTicks(city.cx() - beacon.m_123341_(),
                city.cz() - beacon.m_123343_())));
        ListTag cat = new ListTag();
        for (ShopCatalog.Entry e : s.catalog) {
            CompoundTag c = e.stack().m_255036_(1).m_41739_(new CompoundTag());
            // Cnt carries the posted quantity.
            c.m_128405_("Cnt", e.qty());
            c.m_128405_("price", e.unit());               // server-quoted
            c.m_128405_("trend", PriceBook.trendPercent(level, city, e.stack(), PriceBook.Side.BUY_FROM_CITY));
            cat.add(c);
        }
        t.m_128365_("catalog", cat);
        ListTag stock = new ListTag();
        for (int i = 0; i < s.stock.size(); i++) {
            Warehouse.Entry e = s.stock.get(i);
            CompoundTag c = e.sample().m_41739_(new CompoundTag());
            c.m_128405_("Cnt", e.total());
            // The price is the one fixed at open, while the trend beside it is recomputed now, so
            // the two can drift apart during a session.
            c.m_128405_("price", s.sellPrice[i]);
            c.m_128405_("trend", PriceBook.trendPercent(level, city, e.sample(), PriceBook.Side.SELL_TO_CITY));
            stock.add(c);
        }
        t.m_128365_("stock", stock);
        t.m_128405_("unsellable", s.unsellable);   // what this city won't take at all
        // Whether the shipping owner has any trade chest.
        t.m_128379_("tradeChest", !Warehouse.tradeChests(
                level, Shipments.stockOwner(level, actor.m_20148_(), me.player())).isEmpty());
        return t;
    }

    /**
     * The convoy page: the quoted totals, trip time, shipment caps, the squads you could send,
     * the route's danger with its main reasons, the ambush and fee settings, and for Home the
     * town's surplus goods and till.
     */
    static CompoundTag convoyTag(ServerLevel level, ServerPlayer actor, Session s) {
        CompoundTag t = new CompoundTag();
        PolityRef me = Polity.of(actor);
        PlayerFactionData pf = PlayerFactionData.get(level);
        CitySites.City city = WorldSim.cityByKey(level, s.cityKey);
        // Falls back to the key when the city no longer resolves.
        t.m_128359_("city", city == null ? s.cityKey : city.name());
        t.m_128359_("kind", s.kind.name());
        t.m_128356_("treasury", pf.treasuryBalance(me.player()));
        t.m_128356_("sellValue", s.sellValue);
        t.m_128356_("buyCost", s.buyCost);
        t.m_128405_("sellStacks", s.sellStacks);
        // The key name differs from the field; the client reads "buyCells".
        t.m_128405_("buyCells", s.buyStacks);
        BlockPos beacon = TerritoryData.get(level).beaconOf(actor.m_20148_());
        if (beacon == null) beacon = TerritoryData.get(level).beaconOf(me.player());
        // ETA and route danger are left out entirely when the city or beacon is missing, so
        // readers must handle absent keys.
        if (city != null && beacon != null) {
            t.m_128405_("eta", Forecast.roundTripMinutes(Shipments.etaTicks(city.cx() - beacon.m_123341_(),
                    city.cz() - beacon.m_123343_())));
        }
        t.m_128405_("perPerson", 6);
        t.m_128405_("active", Shipments.activeOf(level, Polity.storeKey(level, me)));
        t.m_128405_("maxActive", Shipments.maxActive(level, me.player()));
        // Standing route slots left under the rank's cap.
        t.m_128405_("routesFree", Math.max(0,
                TradeRank.maxRoutes(Shipments.rankOf(level, me.player()))
                        - StandingRoutes.get(level).of(actor.m_20148_()).size()));
        // Your squads, with their size, whether they are away, and their fighting power.
        ListTag sq = new ListTag();
        for (Squad sqd : PlayerSquadData.get(level).getSquads(actor.m_20148_())) {
            if (sq.size() >= 12) break;   // a tablet fits about a dozen rows
            CompoundTag c = new CompoundTag();
            c.m_128362_("id", sqd.getId());
            c.m_128359_("name", sqd.getName());
            int n = sqd.getMembers().size();
            c.m_128405_("n", n);
            // A squad counts as away when it is on campaign or folded.
            c.m_128379_("out", sqd.onCampaign() || sqd.isFolded());
            // Members whose bodies aren't loaded count as one unit of power each.
            double power = 0;
            for (UUID mid : sqd.getMembers()) {
                KenshiMobBase body = SquadEnlist.loadedBody(level.m_7654_(), mid);
                power += body == null ? 1.0 : AmbushModel.fighterPower(Intel.power(body));
            }
            c.m_128347_("power", power);
            sq.add(c);
        }
        t.m_128365_("squads", sq);
        if (city != null && beacon != null) {
            RouteDanger.Result rd = RouteDanger.of(level, beacon,
                    new BlockPos(city.cx(), city.flatY(), city.cz()), me,
                    s.kind == Shipment.Kind.HOME);
            t.m_128347_("danger", rd.danger());
            ListTag rs = new ListTag();
            for (RouteDanger.Reason r : rd.reasons()) {
                if (rs.size() >= 4) break;    // a noisy route shouldn't fill the whole screen
                CompoundTag c = new CompoundTag();
                c.m_128359_("key", r.key()); c.m_128359_("arg", r.arg());
                // A fraction shown as a rounded percent, e.g. 0.237 becomes 24.
                c.m_128405_("pct", (int) Math.round(r.value() * 100.0));
                rs.add(c);
            }
            t.m_128365_("reasons", rs);
        }
        t.m_128379_("ambushOn", TradeConfig.ambushEnabled());
        t.m_128347_("cap", TradeConfig.chanceCap());
        t.m_128347_("threshold", TradeConfig.threshold());
        t.m_128347_("lossCap", TradeConfig.cargoLossCap());
        t.m_128347_("passRate", TradeConfig.passFee());
        t.m_128347_("insureRate", TradeConfig.insureFee());
        if (s.kind == Shipment.Kind.HOME && city != null) {
            // What the town holds to send: surplus goods and kats in the till.
            t.m_128405_("homeGoods", CityHoldings.surplusTotal(level, city));
            t.m_128405_("homeKats", Ledger.balance(level, s.cityKey));
        }
        return t;
    }
}
