package com.alvidor.trade;

import com.alvidor.alife.WorldSim;
import com.alvidor.polity.Polity;
import com.alvidor.polity.PolityRef;
import com.alvidor.war.Campaign;
import com.alvidor.war.CampaignData;
import com.alvidor.war.Stage;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Standing caravans: a {@link Shipment} kept on a clock.
 *
 * Each tick the book checks every route: when nothing is out, and the cooldown has passed,
 * it opens the window at the route's city and commits the sheet the player wrote on the
 * day it was created. The same code path a hand-loaded cart takes.
 *
 * One run per route per {@link #COOLDOWN} ticks at most, so a route never fires every tick.
 */
public final class StandingRoutes extends SavedData {

    private static final String KEY = "kenshi_trade_routes";

    /** Game ticks between runs of one route. */
    public static final long COOLDOWN = 600L;

    /**
     * City is the settlement key the window opens at; cityName is for display only and falls back
     * to the key. Each sells or buys stack is one sheet line, with the wanted count as its size.
     */
    public static final class Route {
        public final UUID id;
        public final UUID owner;
        public String city = "";
        public String cityName = "";
        /** What the last run did, in words: "waiting", "going", "window", "unprofitable",
         *  "no_goods", or the last error's key. */
        public String status = "";
        /** The sheet, frozen at creation: the exact bundles asked for. */
        public final List<ItemStack> sells = new ArrayList<>();
        public final List<ItemStack> buys = new ArrayList<>();
        public final List<UUID> squads = new ArrayList<>();
        public boolean pass;
        public boolean insure;
        public boolean enabled = true;
        public int runs;
        /**
         * Game time of the last departure attempt. It is stamped even when the attempt fails.
         */
        public long lastRun;
        /** Draft id of the run that is out, if any. */
        @Nullable public UUID active;
        Route(UUID id, UUID owner) { this.id = id; this.owner = owner; }
    }

    private final List<Route> routes = new ArrayList<>();

    public static StandingRoutes get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(StandingRoutes::load, StandingRoutes::new, KEY);
    }

    /**
     * Returns the live list, not a copy. Callers that change it must mark the book dirty
     * themselves.
     */
    public List<Route> all() { return routes; }

    public List<Route> of(UUID owner) {
        List<Route> out = new ArrayList<>();
        for (Route r : routes) if (r.owner.equals(owner)) out.add(r);
        return out;
    }

    /** Freeze a window's sheet into a standing route. Returns an error key, or null.
     *  Each run matches the sheet against the stock that is there that day. */
    @Nullable
    public static String create(ServerPlayer actor, DealSessions.Session ses,
                                 List<UUID> squads, boolean pass, boolean insure) {
        ServerLevel level = actor.m_284548_();
        PolityRef me = Polity.of(actor);
        // Only a player polity's trade window can become a route.
        if (!me.isPlayer() || ses == null || ses.kind != Shipment.Kind.TRADE)
            return "alvidor.trade.err.route_kind";
        StandingRoutes book = get(level);
        // The number of routes is capped per owner by their trade rank.
        if (book.of(actor.m_20148_()).size() >= TradeRank.maxRoutes(Shipments.rankOf(level, me.player())))
            return "alvidor.trade.err.routes_full";
        Route r = new Route(UUID.randomUUID(), actor.m_20148_());
        r.city = ses.cityKey;
        CitySites.City city = WorldSim.cityByKey(level, ses.cityKey);
        r.cityName = city == null ? ses.cityKey : city.name();
        // Index pairs [line, count] are turned into stacks now, so later runs match by item key
        // rather than by the window's list order.
        for (int[] s : ses.sells) r.sells.add(ses.stock.get(s[0]).sample().m_255036_(s[1]));
        for (int[] b : ses.buys) r.buys.add(ses.catalog.get(b[0]).stack().m_255036_(b[1]));
        r.squads.addAll(squads);
        r.pass = pass;
        r.insure = insure;
        r.status = "waiting";
        book.routes.add(r);
        book.m_77762_();
        return null;
    }

    /** Per-level tick: advance every live route. */
    public static void tick(ServerLevel level) {
        StandingRoutes book = get(level);
        if (book.routes.isEmpty()) return;
        long now = level.m_46467_();
        for (Route r : new ArrayList<>(book.routes)) {
            if (!r.enabled) continue;
            ServerPlayer actor = level.m_7654_().m_6846_().m_11259_(r.owner);
            if (actor == null) continue; // offline players' routes wait; nothing is lost
            if (r.active != null) {
                // The run is out: poll it. Once its campaign is closed the route is free
                // for the next departure.
                boolean going = false;
                // A run counts as out while any unclosed campaign carries its draft id. If no such
                // campaign is found, the route is freed.
                for (Campaign c : CampaignData.get(level).all())
                    if (c.haul != null && c.haul.id.equals(r.active) && c.stage() != Stage.CLOSED) going = true;
                if (going) { r.status = "going"; continue; }
                r.active = null;
            }
            // With a cooldown of 600, a route last run at game time 1000 can leave again from 1600
            // on.
            if (now - r.lastRun < COOLDOWN) continue;
            // Never open the window over one the player is working: the route waits its turn.
            if (DealSessions.of(r.owner) != null) { r.status = "window"; continue; }
            // Stamped before running, so a failed attempt also waits a full cooldown instead of
            // retrying every tick.
            r.lastRun = now;
            run(level, actor, r);
            book.m_77762_();
        }
    }

    /** One dispatch: the same open → pick → commit a player would make, only pointing
     *  where the sheet points. */
    private static void run(ServerLevel level, ServerPlayer actor, Route r) {
        String err = DealSessions.open(actor, r.city, true);
        if (err != null) { fail(r, err); return; }
        DealSessions.Session ses = DealSessions.of(actor.m_20148_());
        List<Integer> bi = new ArrayList<>();
        List<Integer> bq = new ArrayList<>();
        List<Integer> si = new ArrayList<>();
        List<Integer> sq = new ArrayList<>();
        // Each sheet line takes the first stock line with the same key, capped at what is there.
        // Lines not found, or at zero, are left out, so a run can carry less than the sheet asks.
        for (ItemStack want : r.sells) {
            String key = ShopCatalog.keyOf(want);
            for (int i = 0; i < ses.stock.size(); i++)
                if (ses.stock.get(i).key().equals(key)) {
                    int q = Math.min(want.m_41613_(), ses.stock.get(i).total());
                    if (q > 0) { si.add(i); sq.add(q); }
                    break;
                }
        }
        for (ItemStack want : r.buys) {
            String key = ShopCatalog.keyOf(want);
            for (int i = 0; i < ses.catalog.size(); i++)
                if (ses.catalog.get(i).key().equals(key)) {
                    int q = Math.min(want.m_41613_(), ses.catalog.get(i).qty());
                    if (q > 0) { bi.add(i); bq.add(q); }
                    break;
                }
        }
        // Nothing to carry on either side, so there is no departure.
        if (si.isEmpty() && bi.isEmpty()) { DealSessions.cancel(actor); r.status = "no_goods"; return; }
        err = DealSessions.next(actor, bi, bq, si, sq, true);
        if (err != null) { DealSessions.cancel(actor); fail(r, err); return; }
        // A run that would sail at a loss is skipped.
        long fees = (r.pass ? (long) Math.ceil(TradeConfig.passFee() * ses.sellValue) : 0L)
                + (r.insure ? (long) Math.ceil(TradeConfig.insureFee() * ses.sellValue) : 0L);
        // Fees round up: a 0.05 pass fee on a sell value of 1001 is ceil(50.05) = 51.
        if (Forecast.net(ses.sellValue, ses.buyCost, fees, false) < 0) {
            DealSessions.cancel(actor); r.status = "unprofitable"; return;
        }
        // The draft id is read from the session before commit; tick polls campaigns for it.
        UUID id = ses.draftId;
        err = Shipments.commit(actor, r.squads, false, r.pass, r.insure);
        if (err != null) { DealSessions.cancel(actor); fail(r, err); return; }
        r.active = id;
        r.runs++;
        r.status = "going";
    }

    /** A route records why it stopped. Structural refusals switch it off; everything else
     *  waits for the next run. */
    private static void fail(Route r, String key) {
        String k = key.substring(key.lastIndexOf('.') + 1);
        switch (k) {
            case "no_right", "no_polity", "no_beacon", "no_city", "war", "far", "player_city", "no_road", "not_yours" -> {
                r.enabled = false;
                r.status = k;
            }
            default -> r.status = k;
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag l = new ListTag();
        for (Route r : routes) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("id", r.id);
            t.m_128362_("owner", r.owner);
            t.m_128359_("city", r.city);
            t.m_128359_("name", r.cityName);
            t.m_128359_("status", r.status);
            t.m_128379_("pass", r.pass);
            t.m_128379_("insure", r.insure);
            t.m_128379_("on", r.enabled);
            t.m_128405_("runs", r.runs);
            t.m_128356_("last", r.lastRun);
            if (r.active != null) t.m_128362_("active", r.active);
            ListTag a = new ListTag();
            ListTag b = new ListTag();
            ListTag q = new ListTag();
            for (ItemStack s : r.sells) a.add(save(s));
            for (ItemStack s : r.buys) b.add(save(s));
            for (UUID u : r.squads) { CompoundTag e = new CompoundTag(); e.m_128362_("u", u); q.add(e); }
            t.m_128365_("sells", a);
            t.m_128365_("buys", b);
            t.m_128365_("squads", q);
            l.add(t);
        }
        tag.m_128365_("routes", l);
        return tag;
    }

    /**
     * Stored as a one-item stack, with the real count as an int under "Cnt", so bundle counts
     * above a normal stack size survive the round trip.
     */
    private static CompoundTag save(ItemStack s) { CompoundTag t = s.m_255036_(1).m_41739_(new CompoundTag()); t.m_128405_("Cnt", s.m_41613_()); return t; }

    private static ItemStack loadStack(CompoundTag t) {
        ItemStack s = ItemStack.m_41712_(t);
        // A missing or zero count loads as 1.
        s.m_41764_(Math.max(1, t.m_128451_("Cnt")));
        return s;
    }

    public static StandingRoutes load(CompoundTag tag) {
        StandingRoutes b = new StandingRoutes();
        // Type 10 is the compound tag; entries of any other type are skipped.
        for (Tag raw : tag.m_128437_("routes", 10)) {
            CompoundTag t = (CompoundTag) raw;
            Route r = new Route(t.m_128342_("id"), t.m_128342_("owner"));
            r.city = t.m_128461_("city");
            r.cityName = t.m_128461_("name");
            r.status = t.m_128461_("status");
            r.pass = t.m_128471_("pass");
            r.insure = t.m_128471_("insure");
            // A route saved without "on" loads disabled.
            r.enabled = t.m_128471_("on");
            r.runs = t.m_128451_("runs");
            r.lastRun = t.m_128454_("last");
            if (t.m_128403_("active")) r.active = t.m_128342_("active");
            for (Tag x : t.m_128437_("sells", 10)) r.sells.add(loadStack((CompoundTag) x));
            for (Tag x : t.m_128437_("buys", 10)) r.buys.add(loadStack((CompoundTag) x));
            for (Tag x : t.m_128437_("squads", 10)) r.squads.add(((CompoundTag) x).m_128342_("u"));
            b.routes.add(r);
        }
        return b;
    }
}
