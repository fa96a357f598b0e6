/*
 * Defines the captive book's network messages and builds the views they carry on the server. A
 * client Request names an action and a captive id. The server runs it through Captivity or
 * CaptiveTrade, replies with a feedback line, then calls send to push a fresh "lists" view as a
 * Data packet, which the client passes to CaptiveClient. status sends a Data packet of kind
 * "status" describing the player's own captivity. Auto and Toggle form a separate loop: the server
 * reports auto-work state through auto, and the client's Toggle asks the server to switch manual
 * mode.
 */
package com.alvidor.captivity;

import com.alvidor.alife.Settlement;
import com.alvidor.alife.WorldSim;
import com.alvidor.block.cage.Shackles;
import com.alvidor.client.captivity.CaptiveClient;
import com.alvidor.client.captivity.SlaveAutoClient;
import com.alvidor.combat.Woundedness;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.law.LawCourt;
import com.alvidor.network.FeedbackPacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.polity.Polity;
import com.alvidor.polity.PolityRef;

import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Verbs for the captive book. The server carries out each request and answers with a fresh view. */
public final class CaptivityPacket {
    private CaptivityPacket() {}

    /**
     * Binds each message type to its encoder, decoder, handler and one direction. Toggle has no
     * fields, so it writes nothing and decodes to a new empty record.
     */
    public static void register() {
        KenshiPackets.registerDirected(Request.class, Request::encode, Request::decode, Request::handle, NetworkDirection.PLAY_TO_SERVER);
        KenshiPackets.registerDirected(Data.class, Data::encode, Data::decode, Data::handle, NetworkDirection.PLAY_TO_CLIENT);
        KenshiPackets.registerDirected(Auto.class, Auto::encode, Auto::decode, Auto::handle, NetworkDirection.PLAY_TO_CLIENT);
        KenshiPackets.registerDirected(Toggle.class, (m, b) -> {}, b -> new Toggle(), Toggle::handle, NetworkDirection.PLAY_TO_SERVER);
    }

    /**
     * Request carries these constants through the buffer as enum values, so both sides must agree
     * on this set and its order.
     */
    public enum Action { LIST, OPEN, ENSLAVE, FREE, SET_RANSOM, RANSOM, DEAL }

    /** With LIST the id is ignored; with OPEN the reply carries that captive's detail. */
    public record Request(Action action, UUID id, int amount) {
        /**
         * For actions that need no amount; the amount is 0.
         */
        public Request(Action action, UUID id) { this(action, id, 0); }

        /**
         * Writes action, id and amount in this order, and decode reads them back in the same
         * order; changing one without the other misreads the packet.
         */
        static void encode(Request m, FriendlyByteBuf buf) { buf.m_130068_(m.action).m_130077_(m.id).m_130130_(m.amount); }

        static Request decode(FriendlyByteBuf buf) { return new Request(buf.m_130066_(Action.class), buf.m_130259_(), buf.m_130242_()); }

        /**
         * Runs apply on the server for the player who sent the request.
         */
        static void handle(Request m, Supplier<NetworkEvent.Context> ctx) { KenshiPackets.onServer(ctx, sp -> m.apply(sp)); }

        /**
         * Only the five changing actions call out, and each returns null on success or a
         * translation key naming the error. LIST and OPEN fall to default, so err is null for them
         * and the reply below is skipped.
         */
        private void apply(ServerPlayer sp) {
            String err = switch (action) {
                case ENSLAVE -> Captivity.enslave(sp, id);
                case FREE -> Captivity.free(sp, id);
                case SET_RANSOM -> Captivity.setRansom(sp, id, amount);
                case RANSOM -> Captivity.ransom(sp, id);
                case DEAL -> CaptiveTrade.accept(sp, id);
                default -> null;
            };
            // LIST and OPEN get no feedback line. The others report success as a done key, such as
            // SET_RANSOM giving "alvidor.captive.done.set_ransom", or the error key in red.
            // Locale.ROOT keeps the lowercasing the same on every system locale.
            if (action != Action.LIST && action != Action.OPEN)
                FeedbackPacket.reply(sp, err == null
                        ? Component.m_237115_("alvidor.captive.done." + action.name().toLowerCase(Locale.ROOT))
                        : Component.m_237115_(err).m_130940_(ChatFormatting.RED), true);
            // Every request ends with a fresh view. LIST passes no id, so the view has neither
            // detail nor a "gone" flag. The other actions pass the id, but only OPEN sets "show".
            // For example, FREE on captive X sends the lists plus X's detail or "gone", with
            // "show" false.
            send(sp, action == Action.LIST ? null : id, action == Action.OPEN);
        }
    }

    /** The lists or the status view, sent to the client. */
    public record Data(CompoundTag tag) {
        /**
         * The whole view travels as one NBT compound; its keys are set by send, detail and status.
         */
        static void encode(Data m, FriendlyByteBuf buf) { buf.m_130079_(m.tag); }

        static Data decode(FriendlyByteBuf buf) { return new Data(buf.m_130260_()); }

        static void handle(Data m, Supplier<NetworkEvent.Context> ctx) {
            KenshiPackets.onClient(ctx, () -> CaptiveClient.receive(m.tag));
        }
    }

    /** Whether auto-work is on, and the packed position of its target. */
    public record Auto(boolean on, long target) {
        /**
         * The boolean goes first and the packed position second, matching decode.
         */
        static void encode(Auto m, FriendlyByteBuf buf) { buf.writeBoolean(m.on).writeLong(m.target); }

        static Auto decode(FriendlyByteBuf buf) { return new Auto(buf.readBoolean(), buf.readLong()); }

        static void handle(Auto m, Supplier<NetworkEvent.Context> ctx) {
            KenshiPackets.onClient(ctx, () -> SlaveAutoClient.receive(m.on, m.target));
        }
    }

    /** Asks the server to switch the slave's auto-work. */
    public record Toggle() {
        static void handle(Toggle m, Supplier<NetworkEvent.Context> ctx) {
            KenshiPackets.onServer(ctx, sp -> SlaveAutowork.toggle(sp));
        }
    }

    /** On or off, and where to. A null spot is sent as 0. */
    static void auto(ServerPlayer sp, boolean on, @Nullable BlockPos target) {
        // Sends to this one player only, with the target packed into a long.
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                new Auto(on, target == null ? 0 : target.m_121878_()));
    }

    /**
     * "held" takes the records whose holder is the player's polity. "own" takes the records whose
     * side is his polity, or whose captive is the player himself, plus settlement captives kept
     * for him as pending rows.
     */
    public static void send(ServerPlayer sp, @Nullable UUID open, boolean wantDetail) {
        ServerLevel level = sp.m_284548_();
        PolityRef me = Polity.of(sp);
        CompoundTag t = new CompoundTag();
        t.m_128359_("kind", "lists");
        t.m_128379_("show", wantDetail);

        ListTag held = new ListTag();
        ListTag escaped = new ListTag();
        for (CaptiveBook.Rec rec : CaptiveBook.get(level).all()) {
            // Holding is tested first, so a record that is both held by and sided with his polity
            // appears only under "held".
            boolean holding = Polity.is(level, me, rec.holder);
            if (holding) held.add(line(level, rec));
            else if (Polity.is(level, me, rec.side) || rec.id.equals(sp.m_20148_())) escaped.add(line(level, rec));
        }
        // Captives a settlement holds for this player, listed as pending.
        for (Settlement s : WorldSim.get(level).settlements().values()) {
            for (CompoundTag c : s.captives) {
                // Skips settlement captives that have no owner or belong to someone else.
                if (!c.m_128403_("owner") || !c.m_128342_("owner").equals(sp.m_20148_())) continue;
                CompoundTag row = new CompoundTag();
                // The id is the owner's UUID, which the check above makes the player's own, not a
                // captive's.
                row.m_128362_("id", c.m_128342_("owner"));
                // An empty stored name is shown as "?".
                row.m_128359_("name", c.m_128461_("name").isEmpty() ? "?" : c.m_128461_("name"));
                // Fills the same keys that line writes, with fixed values, so the client can read
                // both kinds of row alike; "pending" marks the difference.
                row.m_128359_("state", "waiting");
                row.m_128359_("holder", c.m_128461_("city"));
                row.m_128359_("side", "");
                row.m_128359_("carrier", "");
                row.m_128359_("reason", "war");
                row.m_128405_("ransom", 0);
                row.m_128356_("held", 0);
                row.m_128379_("freeOrder", false);
                row.m_128379_("camp", false);
                row.m_128379_("pending", true);
                escaped.add(row);
            }
        }
        t.m_128365_("held", held);
        t.m_128365_("own", escaped);

        // Detail is attached only while the record exists and the player's polity holds it or is
        // its side. Otherwise "gone" is set instead.
        if (open != null) {
            CaptiveBook.Rec rec = CaptiveBook.get(level).of(open);
            if (rec != null && (Polity.is(level, me, rec.holder) || Polity.is(level, me, rec.side))) t.m_128365_("open", detail(level, sp, rec));
            else t.m_128379_("gone", true);
        }
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), new Data(t));
    }

    /** One row: who is held, by whom, and the ransom. */
    private static CompoundTag line(ServerLevel level, CaptiveBook.Rec rec) {
        // Holder and side are stored as keys and resolved here to display names.
        CompoundTag row = new CompoundTag();
        row.m_128362_("id", rec.id);
        row.m_128359_("name", rec.name);
        row.m_128359_("state", state(rec));
        row.m_128359_("holder", Polity.name(level, Polity.fromStoreKey(level, rec.holder)));
        row.m_128359_("side", Polity.name(level, Polity.fromStoreKey(level, rec.side)));
        row.m_128359_("carrier", rec.carrierName);
        row.m_128359_("reason", Captivity.reasonOf(level, rec));
        row.m_128405_("ransom", Captivity.ransomOf(level, rec));
        // Elapsed ticks since capture, never negative. For example, at game time 12000 with since
        // 10000 this gives 2000; if since were ahead of the clock it would give 0.
        row.m_128356_("held", Math.max(0, level.m_46467_() - rec.since));
        row.m_128379_("freeOrder", rec.freeOrder);
        row.m_128379_("camp", rec.where == CaptiveBook.Where.CAMP);
        return row;
    }

    /** A prisoner's own page: the row plus rights, offer, term and the body's condition. */
    private static CompoundTag detail(ServerLevel level, ServerPlayer sp, CaptiveBook.Rec rec) {
        // Starts from the list row and adds the holder's rights, the offer, the term and the
        // body's condition.
        CompoundTag row = line(level, rec);
        PolityRef me = Polity.of(sp);
        boolean mine = Polity.is(level, me, rec.holder);
        row.m_128379_("mine", mine);
        // Requires that the player's polity holds the captive and that he has the LAWS right in
        // his faction. Without a cage, "ownLand" below is false.
        row.m_128379_("may", mine && PlayerFactionData.get(level).may(sp.m_20148_(), PlayerFactionData.Right.LAWS));
        // Whether the cage stands on the holder's own land.
        row.m_128379_("ownLand", rec.cage != null
                && Polity.is(level, LawCourt.landAt(level, rec.cage.m_123341_(), rec.cage.m_123343_()), rec.holder));
        // The cage position is packed into a long and written only when the record has one.
        if (rec.cage != null) row.m_128356_("cage", rec.cage.m_121878_());
        // The best standing offer for this captive, shown to the holder only.
        if (mine) {
            // The best offer is looked up only for the holder; other viewers get no offer keys.
            CaptiveTrade.Offer offer = CaptiveTrade.best(level, rec);
            if (offer != null) {
                row.m_128359_("offerKind", offer.kind());
                row.m_128405_("offer", offer.kats());
                row.m_128359_("offerBy", offer.buyer());
            }
        }
        row.m_128356_("jail", Captivity.termLeft(level, rec));
        // When the body is not found, no condition keys are written. Food, hunger and hp are
        // written only for a KenshiMobBase.
        LivingEntity body = Captivity.find(level, rec.id);
        if (body != null) {
            row.m_128379_("shackled", Shackles.worn(body));
            if (body instanceof KenshiMobBase k) {
                row.m_128350_("food", k.hunger.value());
                row.m_128379_("hungry", k.hunger.isHungry());
                row.m_128350_("hp", Woundedness.condition(k));
            }
        }
        return row;
    }

    /**
     * CARRIED takes precedence, so an enslaved captive being carried reports "carried". Otherwise
     * the enslaved flag chooses between "enslaved" and "caged".
     */
    private static String state(CaptiveBook.Rec rec) {
        if (rec.where == CaptiveBook.Where.CARRIED) return "carried";
        return rec.enslaved ? "enslaved" : "caged";
    }

    /** The player's own captivity status; an empty status when he is not held. */
    static void status(ServerPlayer sp, @Nullable CaptiveBook.Rec rec) {
        // With a null rec, only "kind" is set, which is the empty status.
        CompoundTag t = new CompoundTag();
        t.m_128359_("kind", "status");
        if (rec != null) {
            ServerLevel level = sp.m_284548_();
            t.m_128359_("state", state(rec));
            t.m_128359_("holder", Polity.name(level, Polity.fromStoreKey(level, rec.holder)));
            t.m_128359_("carrier", rec.carrierName);
            t.m_128405_("ransom", Captivity.ransomOf(level, rec));
            t.m_128356_("term", Captivity.termLeft(level, rec));
            t.m_128379_("camp", rec.where == CaptiveBook.Where.CAMP);
            // The watch level counts only in a camp; elsewhere it is sent as 0.
            t.m_128405_("watch", rec.where == CaptiveBook.Where.CAMP ? rec.watchLevel : 0);
            // Suspicion is truncated to an int, so 7.9 becomes 7.
            t.m_128405_("susp", (int) rec.suspicion);
        }
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), new Data(t));
    }
}
