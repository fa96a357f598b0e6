/*
 * Carries the trade tab protocol. The server decodes a client request and routes it by action to
 * deal sessions, shipments, standing routes or treasury moves. It answers with a red or gold chat
 * line and usually a rebuilt tab. The tab is one CompoundTag that build assembles from faction
 * rights, treasury, rank, routes, convoys, nearby cities, events and held towns, and a Data packet
 * carries it to that one player. sendView stamps a "view" name on every outgoing tag so the client
 * can tell a full "tab" from other views such as "sent".
 */
package com.alvidor.trade;

import com.alvidor.alife.Settlement;
import com.alvidor.alife.WorldSim;
import com.alvidor.city.CityHoldings;
import com.alvidor.client.ui.screens.beacon.TradeTabClient;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.item.EconomyHelper;
import com.alvidor.network.FeedbackPacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.polity.Polity;
import com.alvidor.polity.PolityRef;
import com.alvidor.territory.TerritoryData;
import com.alvidor.war.Campaign;
import com.alvidor.war.Stage;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Trade-tab protocol: requests from the client and the tab data sent back to it.
 */
public final class TradePacket {
    private TradePacket() {}

    public static void register() {
        // Request only travels client to server and Data only server to client, each with its own
        // encoder, decoder and handler.
        KenshiPackets.registerDirected(Request.class, Request::encode, Request::decode, Request::handle, NetworkDirection.PLAY_TO_SERVER);
        KenshiPackets.registerDirected(Data.class, Data::encode, Data::decode, Data::handle, NetworkDirection.PLAY_TO_CLIENT);
    }

    public enum Action { OPEN, DEAL_OPEN, DEAL_NEXT, CONVOY_SEND, CONVOY_CANCEL, HOME_OPEN,
        RECALL, DEPOSIT, WITHDRAW, ROUTE_TOGGLE, ROUTE_DELETE }

    /**
     * One record carries the arguments of every action. Fields an action does not use hold NONE,
     * empty lists, false or 0, so each case in apply reads only its own fields.
     */
    public record Request(Action action, String key, UUID id, List<Integer> buyIdx, List<Integer> buyQty,
                          List<Integer> sellIdx, List<Integer> sellQty, List<UUID> squads,
                          boolean gift, boolean pass, boolean insure, boolean repeat, long amount) {
        private static final UUID NONE = new UUID(0, 0);
        private static final List<Integer> NO = List.of();
        public Request(Action action) { this(action, "", NONE, NO, NO, NO, NO, List.of(), false, false, false, false, 0); }
        public static Request city(Action a, String key) { return new Request(a, key, NONE, NO, NO, NO, NO, List.of(), false, false, false, false, 0); }
        public static Request next(List<Integer> bi, List<Integer> bq, List<Integer> si, List<Integer> sq) {
            return new Request(Action.DEAL_NEXT, "", NONE, bi, bq, si, sq, List.of(), false, false, false, false, 0);
        }
        public static Request convoy(List<UUID> squads, boolean gift, boolean pass, boolean insure, boolean repeat) {
            return new Request(Action.CONVOY_SEND, "", NONE, NO, NO, NO, NO, squads, gift, pass, insure, repeat, 0);
        }
        /**
         * Returns a copy with every field kept except the id, which is replaced.
         */
        public Request withId(UUID newId) { return new Request(action, key, newId, buyIdx, buyQty, sellIdx, sellQty, squads, gift, pass, insure, repeat, amount); }
        public static Request recall(UUID id) { return new Request(Action.RECALL, "", id, NO, NO, NO, NO, List.of(), false, false, false, false, 0); }
        public static Request money(Action a, long amount) { return new Request(a, "", NONE, NO, NO, NO, NO, List.of(), false, false, false, false, amount); }
        static void encode(Request r, FriendlyByteBuf b) {
            // The write order here is the wire format, and decode must read in exactly this
            // sequence. The 96 limit on the key matches the read in decode.
            b.m_130068_(r.action).m_130072_(r.key, 96).m_130077_(r.id);
            ints(b, r.buyIdx); ints(b, r.buyQty); ints(b, r.sellIdx); ints(b, r.sellQty);
            // Squads go out as a count followed by each UUID.
            b.m_130130_(r.squads.size());
            for (UUID u : r.squads) b.m_130077_(u);
            b.writeBoolean(r.gift); b.writeBoolean(r.pass); b.writeBoolean(r.insure); b.writeBoolean(r.repeat); b.m_130103_(r.amount);
        }
        private static void ints(FriendlyByteBuf b, List<Integer> l) {
            // A list goes out as its size and then each value, which is the layout readInts
            // expects.
            b.m_130130_(l.size());
            for (int v : l) b.m_130130_(v);
        }
        /**
         * Reads a list written by ints and keeps at most max entries.
         */
        private static List<Integer> readInts(FriendlyByteBuf b, int max) {
            int n = Math.min(b.m_130242_(), max); // a hand-crafted count must not pin a giant list
            List<Integer> l = new ArrayList<>(n);
            for (int i = 0; i < n; i++) l.add(b.m_130242_());
            return l;
        }
        static Request decode(FriendlyByteBuf b) {
            Action a = b.m_130066_(Action.class);
            String k = b.m_130136_(96);
            UUID id = b.m_130259_();
            // Buy lists are capped at 256 entries and sell lists at 512.
            List<Integer> bi = readInts(b, 256);
            List<Integer> bq = readInts(b, 256);
            List<Integer> si = readInts(b, 512);
            List<Integer> sq = readInts(b, 512);
            // At most 32 squad ids are read.
            int sc = Math.min(b.m_130242_(), 32);
            List<UUID> squads = new ArrayList<>();
            for (int i = 0; i < sc; i++) squads.add(b.m_130259_());
            // The four flags are read as gift, pass, insure, repeat and then the amount, matching
            // the order in encode.
            return new Request(a, k, id, bi, bq, si, sq, squads,
                    b.readBoolean(), b.readBoolean(), b.readBoolean(), b.readBoolean(), b.m_130258_());
        }
        /**
         * Runs apply on the server with the sending player as the actor.
         */
        static void handle(Request r, Supplier<NetworkEvent.Context> ctx) { KenshiPackets.onServer(ctx, sp -> r.apply(sp)); }

        /**
         * err holds a translation key for a failure and done one for a success. tab decides
         * whether a full tab follows. For example, a DEPOSIT whose err is null shows the gold
         * deposit line and then rebuilds the tab.
         */
        private void apply(ServerPlayer actor) {
            String err = null, done = null;
            boolean tab = true; // answer with another tab rebuild unless the deal flow answered itself
            switch (action) {
                // tab is true only when open returned an error, so a failed open still refreshes
                // the tab beside the red message.
                case DEAL_OPEN -> { err = DealSessions.open(actor, key); tab = err != null; } // success answers itself
                case DEAL_NEXT -> { err = DealSessions.next(actor, buyIdx, buyQty, sellIdx, sellQty); tab = false; } // the deal screen answers itself
                case HOME_OPEN -> { err = DealSessions.openHome(actor, key); tab = err != null; }
                case CONVOY_SEND -> {
                    // The session is read before commit and is passed to StandingRoutes.create
                    // below.
                    DealSessions.Session ses = DealSessions.of(actor.m_20148_());
                    err = Shipments.commit(actor, squads, gift, pass, insure);
                    done = "alvidor.trade.done.send";
                    // Only a convoy that actually left can become a standing route.
                    if (err == null) {
                        // The "sent" view goes out with an empty tag, carrying nothing but the
                        // view name.
                        TradePacket.sendView(actor, "sent", new CompoundTag()); // close the deal UI
                        if (repeat) {
                            String routeErr = StandingRoutes.create(actor, ses, squads, pass, insure);
                            // The route outcome gets its own line, gold on success or red with the
                            // returned key, in addition to the send feedback below.
                            FeedbackPacket.reply(actor, Component.m_237115_(routeErr == null ? "alvidor.trade.done.route" : routeErr)
                                    .m_130940_(routeErr == null ? ChatFormatting.GOLD : ChatFormatting.RED), true);
                        }
                    }
                    tab = err == null; // rebuild the tab only after a send
                }
                case ROUTE_TOGGLE, ROUTE_DELETE -> {
                    StandingRoutes book = StandingRoutes.get(actor.m_284548_());
                    // A route matches only if both its id and its owner fit, so an id naming
                    // another player's route, or an unknown id, changes nothing.
                    StandingRoutes.Route route = book.all().stream()
                            .filter(r -> r.id.equals(id) && r.owner.equals(actor.m_20148_()))
                            .findFirst().orElse(null);
                    if (route != null) {
                        if (action == Action.ROUTE_DELETE) book.all().remove(route);
                        else { route.enabled = !route.enabled; route.status = route.enabled ? "waiting" : "stopped"; route.lastRun = 0; }
                        // Marks the route book as changed so the edit is saved. These actions
                        // leave tab true and send no chat line.
                        book.m_77762_();
                    }
                }
                // Cancelling sends neither feedback nor a tab.
                case CONVOY_CANCEL -> { DealSessions.cancel(actor); tab = false; }
                case RECALL -> { err = Shipments.recall(actor, id); done = "alvidor.trade.done.recall"; }
                case DEPOSIT -> { err = Shipments.deposit(actor, amount); done = "alvidor.trade.done.deposit"; }
                case WITHDRAW -> { err = Shipments.withdraw(actor, amount); done = "alvidor.trade.done.withdraw"; }
                // OPEN changes nothing; it falls through to the tab rebuild.
                case OPEN -> {}
            }
            // An error takes precedence. done is shown only when err is null.
            if (err != null) FeedbackPacket.reply(actor, Component.m_237115_(err).m_130940_(ChatFormatting.RED), true);
            else if (done != null) FeedbackPacket.reply(actor, Component.m_237115_(done).m_130940_(ChatFormatting.GOLD), true);
            if (tab) TradePacket.send(actor);
        }
    }

    /**
     * The whole tab or view tag travels as a single NBT compound.
     */
    public record Data(CompoundTag tag) {
        static void encode(Data p, FriendlyByteBuf b) { b.m_130079_(p.tag); }
        static Data decode(FriendlyByteBuf b) { return new Data(b.m_130260_()); }
        static void handle(Data p, Supplier<NetworkEvent.Context> ctx) {
            // On the client the tag is handed straight to the trade tab screen.
            KenshiPackets.onClient(ctx, () -> TradeTabClient.receive(p.tag));
        }
    }

    /** Full refresh of the trade tab. */
    public static void send(ServerPlayer actor) { sendView(actor, "tab", build(actor)); }

    /** Stamps the view name on the tag and sends it to the player. */
    static void sendView(ServerPlayer actor, String view, CompoundTag tag) {
        // The view name is written into the caller's tag, replacing any earlier "view" key.
        tag.m_128359_("view", view);
        // The packet goes only to this player.
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> actor), new Data(tag));
    }

    /**
     * Builds the tag in layers and returns early at two points. A polity that is not a player
     * faction gets only ok=false, the rights flags, a treasury of 0, the pocket and maxActive 0. A
     * player faction without a beacon also gets its treasury, its law income and its real convoy
     * cap, but no lists.
     */
    static CompoundTag build(ServerPlayer actor) {
        ServerLevel level = actor.m_284548_();
        PolityRef me = Polity.of(actor);
        CompoundTag t = new CompoundTag();

        // Permissions and ownership: the cabinet belongs to the player faction.
        PlayerFactionData pf = PlayerFactionData.get(level);
        boolean player = me.isPlayer();
        // root is the player faction id and exists only for player polities. The beacon is looked
        // up from it.
        UUID root = player ? me.player() : null;
        BlockPos beacon = root == null ? null : TerritoryData.get(level).beaconOf(root);
        boolean ok = player && beacon != null;   // only a player faction with a beacon can trade
        t.m_128379_("ok", ok);
        // Both flags need a player faction and the actor's own right in it.
        t.m_128379_("may", player && pf.may(actor.m_20148_(), PlayerFactionData.Right.TREASURY));
        t.m_128379_("mayTrade", player && pf.may(actor.m_20148_(), PlayerFactionData.Right.TRADE));
        t.m_128356_("treasury", root == null ? 0 : pf.treasuryBalance(root));
        if (root != null) {
            long[] li = TradeBook.get(level).lawIncome(level, root);
            // Index 0 of the law income array is stored as today and index 1 as yesterday.
            t.m_128356_("lawToday", li[0]);
            t.m_128356_("lawYesterday", li[1]);
        }
        t.m_128356_("pocket", EconomyHelper.katBalance(actor)); // the player's own purse
        if (root == null) {
            // No player faction: nothing to load, nothing to send.
            t.m_128405_("maxActive", 0);
            return t;
        }
        t.m_128405_("maxActive", Shipments.maxActive(level, root));
        if (!ok) return t;   // no beacon: only the empty shell

        // Whether the stock owner has a trade chest.
        String from = Polity.storeKey(level, me);
        ShipmentBook book = ShipmentBook.get(level);
        // The chest check uses the stock owner that Shipments resolves for this actor and root,
        // not root directly.
        t.m_128379_("tradeChest", !Warehouse.tradeChests(level, Shipments.stockOwner(level, actor.m_20148_(), root)).isEmpty());
        // Standing: rank from turnover, with the next threshold and the route slots.
        long turnover = TradeBook.get(level).turnover(root);
        // For example, a turnover of 25,000 passes the thresholds of 3,000 and 20,000 but not
        // 100,000. That gives rank 2, nextAt 100,000 and routesMax 2.
        int rank = TradeRank.of(turnover);
        t.m_128405_("rank", rank);
        t.m_128356_("turnover", turnover);
        t.m_128356_("nextAt", TradeRank.nextAt(rank));
        t.m_128405_("routesMax", TradeRank.maxRoutes(rank));
        // Standing routes of this player.
        ListTag routes = new ListTag();
        // Only the actor's own routes are listed, not those of the whole faction.
        for (StandingRoutes.Route r : StandingRoutes.get(level).of(actor.m_20148_())) {
            CompoundTag e = new CompoundTag();
            e.m_128362_("id", r.id);
            e.m_128359_("city", r.cityName);
            e.m_128405_("sells", r.sells.size());
            e.m_128405_("buys", r.buys.size());
            e.m_128379_("on", r.enabled);
            e.m_128359_("status", r.status);
            e.m_128405_("runs", r.runs);
            routes.add(e);
        }
        t.m_128365_("routes", routes);
        t.m_128405_("incoming", book.incomingCount(from));
        // now is in ticks and feeds the "ago" minutes of finished shipments.
        long now = level.m_46467_();

        // Convoys: at most 8 lines, active ones first.
        ListTag ships = new ListTag();
        // Active and finished entries share the one cap of 8 lines, so finished ones fill only
        // what active ones leave.
        for (Campaign c : Shipments.activeList(level, from)) {
            if (ships.size() >= 8) break;
            Shipment s = c.haul;
            CompoundTag e = new CompoundTag();
            e.m_128362_("id", s.id);
            e.m_128359_("kind", s.kind.name());
            e.m_128359_("state", s.state.name());
            e.m_128359_("to", s.toName);
            e.m_128405_("items", s.items());
            e.m_128405_("kats", s.kats);
            e.m_128405_("earned", s.earned);
            e.m_128405_("spent", s.spent);
            e.m_128405_("people", c.roster().size());
            // A convoy counts as heading home in both the HOMEWARD and SETTLE stages.
            e.m_128379_("home", c.stage() == Stage.HOMEWARD || c.stage() == Stage.SETTLE);
            e.m_128379_("recalled", s.recalled);
            e.m_128359_("note", s.note);
            // ETA in minutes along the current leg: to the target outbound, to the origin on return.
            double tx = e.m_128471_("home") ? c.origin.x() : c.target.x();
            double tz = e.m_128471_("home") ? c.origin.z() : c.target.z();
            // Ticks divided by 1200 give minutes at 20 ticks per second. For example, 3,000 ticks
            // gives 2 minutes after the int cast, and a negative result is clamped to 0.
            e.m_128405_("eta", (int) Math.max(0, Shipments.etaTicks(c.x - tx, c.z - tz) / 1200));
            // Only the outbound leg can be recalled.
            e.m_128379_("canRecall", s.state == Shipment.State.ON_ROAD && c.stage() != Stage.HOMEWARD);
            ships.add(e);
        }
        // Finished shipments, newest first, fill the remaining lines.
        List<Shipment> past = new ArrayList<>();
        for (Shipment s : book.of(from)) if (s.state.done()) past.add(s);
        // Sorted by send tick, largest first, so the newest finished shipment comes first.
        past.sort(Comparator.comparingLong((Shipment s) -> s.sent).reversed());
        for (Shipment s : past) {
            if (ships.size() >= 8) break;
            CompoundTag e = new CompoundTag();
            e.m_128362_("id", s.id);
            e.m_128359_("kind", s.kind.name());
            e.m_128359_("state", s.state.name());
            // Falls back to the raw destination when no display name was stored.
            e.m_128359_("to", s.toName.isEmpty() ? s.to : s.toName);
            // Finished lines report 0 items and kats and add an "ago" age in minutes instead of an
            // eta.
            e.m_128405_("items", 0);
            e.m_128405_("kats", 0);
            e.m_128405_("earned", s.earned);
            e.m_128405_("spent", s.spent);
            e.m_128359_("note", s.note);
            e.m_128405_("ago", (int) Math.max(0, (now - s.sent) / 1200));
            ships.add(e);
        }
        t.m_128365_("ships", ships);

        // Nearby cities with prosperity, distance and travel time.
        ListTag cities = new ListTag();
        // Distance and eta are measured from the beacon in the x-z plane. For example, an offset
        // of 300 by 400 blocks gives a dist of 500.
        for (CitySites.City c : Board.near(level, beacon, me)) {
            CompoundTag e = new CompoundTag();
            e.m_128359_("key", Settlement.key(c));
            e.m_128359_("name", c.name());
            e.m_128359_("spec", ShopCatalog.specialty(level, c));
            e.m_128405_("prosp", Math.round(Prosperity.get(level).of(Settlement.key(c))));
            e.m_128405_("dist", (int) Math.hypot(c.cx() - beacon.m_123341_(), c.cz() - beacon.m_123343_()));
            e.m_128405_("eta", (int) (Shipments.etaTicks(c.cx() - beacon.m_123341_(), c.cz() - beacon.m_123343_()) / 1200));
            e.m_128405_("cash", Ledger.balance(level, Settlement.key(c)));
            cities.add(e);
        }
        t.m_128365_("cities", cities);

        // Trade events in the nearby cities, at most 8.
        ListTag events = new ListTag();
        for (CitySites.City c : Board.near(level, beacon, me)) {
            for (TradeEvents.Info i : TradeEvents.of(level, c)) {
                // The break leaves only the inner loop, so once 8 events are listed each later
                // city adds nothing.
                if (events.size() >= 8) break;
                CompoundTag e = new CompoundTag();
                e.m_128359_("city", c.name());
                e.m_128359_("kind", i.kind().name());
                e.m_128405_("min", i.minutesLeft());
                e.m_128379_("rumor", i.rumor());
                events.add(e);
            }
        }
        t.m_128365_("events", events);

        // Towns held by this player.
        ListTag mineCities = new ListTag();
        KenshiTerrainDensityFunction tdf = WorldSim.tdf();
        // With no terrain density function the "mine" list stays empty.
        if (tdf != null) for (CitySites.City c : CitySites.named(level.m_7328_(), tdf)) {
            // root is non-null here because of the early return above. Only towns whose player
            // holder is this faction are kept.
            if (!c.town() || !root.equals(CityOwnership.playerHolderOf(level, c))) continue;
            CompoundTag e = new CompoundTag();
            e.m_128359_("key", Settlement.key(c));
            e.m_128359_("name", c.name());
            e.m_128405_("cash", Ledger.balance(level, Settlement.key(c)));
            e.m_128405_("goods", CityHoldings.surplusTotal(level, c));
            e.m_128405_("eta", (int) (Shipments.etaTicks(c.cx() - beacon.m_123341_(), c.cz() - beacon.m_123343_()) / 1200));
            mineCities.add(e);
        }
        t.m_128365_("mine", mineCities);
        return t;
    }
}
