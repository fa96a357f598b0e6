package com.alvidor.reserve;

import com.alvidor.client.ui.screens.beacon.ReserveTabScreen;
import com.alvidor.combat.FirstAid;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.network.FeedbackPacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.polity.Polity;
import com.alvidor.polity.PolityRef;
import com.alvidor.war.Intel;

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
 * Reserve tab sync: the server builds a small snapshot from the reserve plus the player's
 * storable NPCs, and sends it when the client asks and after any change.
 */
public final class ReservePacket {

    private ReservePacket() {}

    /**
     * Both directions must be registered on client and server alike, each with an encoder and
     * decoder that mirror each other.
     */
    public static void register() {
        KenshiPackets.registerDirected(Request.class, Request::encode, Request::decode,
                Request::handle, NetworkDirection.PLAY_TO_SERVER);
        KenshiPackets.registerDirected(Data.class, Data::encode, Data::decode, Data::handle,
                NetworkDirection.PLAY_TO_CLIENT);
    }

    /** Client -> server reserve request. For OPEN the id is unused. */
    public enum Action { OPEN, STORE, TAKE }

    public record Request(Action action, UUID id) {

        static void encode(Request p, FriendlyByteBuf buf) {
            // The id is written even for OPEN, because decode always reads one. The action goes
            // first and decode reads it first.
            buf.m_130068_(p.action).m_130077_(p.id);
        }

        static Request decode(FriendlyByteBuf buf) {
            return new Request(buf.m_130066_(Action.class), buf.m_130259_());
        }

        static void handle(Request p, Supplier<NetworkEvent.Context> ctx) {
            KenshiPackets.onServer(ctx, p::apply);
        }

        /**
         * Runs on the server. A refusal takes precedence over the success message, so ok may be
         * set unconditionally.
         */
        private void apply(ServerPlayer sp) {
            Component err = null;
            Component ok = null;
            switch (action) {
                case OPEN ->
                    {
                        // Only sync.
                    }
                case STORE ->
                    {
                        err = Reserve.store(sp, id);
                        // Set even when the store is refused. It is shown only when err stays
                        // null.
                        ok = Component.m_237115_("alvidor.reserve.done.store");
                    }
                case TAKE ->
                    {
                        Reserve.Outcome o = Reserve.take(sp, id);
                        err = o.refused();
                        ok = o.done();
                    }
            }
            // A refusal is shown in red and a success in green. OPEN sets neither, so it only
            // refreshes the page.
            if (err != null) {
                FeedbackPacket.reply(sp, err.m_6881_().m_130940_(ChatFormatting.RED));
            } else if (ok != null) {
                FeedbackPacket.reply(sp, ok.m_6881_().m_130940_(ChatFormatting.GREEN));
            }
            // The snapshot is sent after every request, including refused ones, so the page always
            // shows the server's current state.
            ReservePacket.send(sp);
        }
    }

    /** Server -> client reserve snapshot, all plain data (see {@link ReserveTabScreen#receive}). */
    public record Data(CompoundTag tag) {

        static void encode(Data d, FriendlyByteBuf buf) {
            buf.m_130079_(d.tag);
        }

        static Data decode(FriendlyByteBuf buf) {
            return new Data(buf.m_130260_());
        }

        static void handle(Data d, Supplier<NetworkEvent.Context> ctx) {
            KenshiPackets.onClient(ctx, () -> ReserveTabScreen.receive(d.tag));
        }
    }

    /** Open / refresh the reserve page: a single custom packet, no vanilla container. */
    public static void send(ServerPlayer sp) {
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), new Data(build(sp)));
    }

    /** The reserve page's data. */
    static CompoundTag build(ServerPlayer sp) {
        ServerLevel level = sp.m_284548_();
        CompoundTag tag = new CompoundTag();
        String fort = Reserve.keyOf(level, sp);
        // The three flags and cap are written before the early return, so the client can show why
        // the page is unavailable. Without a fort, near, pool, count, perDay, days and hungry are
        // all absent.
        tag.m_128379_("ok", fort != null);
        tag.m_128379_("may", fort != null && Reserve.may(level, sp));
        tag.m_128379_("here", fort != null
                && Reserve.atBeacon(level, sp.m_20148_(), sp.m_20185_(), sp.m_20189_()));
        tag.m_128405_("cap", 100);
        if (fort == null) return tag;

        // The player's storable NPCs, as plain data rather than live entity refs.
        ListTag present = new ListTag();
        for (KenshiMobBase mob : Reserve.storable(level, sp)) {
            // The near list is cut at 40 entries to keep the packet small. Any further storable
            // NPCs are simply not listed.
            if (present.size() >= 40) break;
            CompoundTag ct = new CompoundTag();
            ct.m_128362_("id", mob.m_20148_());
            ct.m_128359_("name", mob.m_7755_().getString());
            ct.m_128359_("race", mob.m_6095_().m_20675_());
            ct.m_128405_("skill", Intel.power(mob));
            ct.m_128379_("wounded", FirstAid.hasWounds(mob));
            present.add(ct);
        }
        tag.m_128365_("near", present);

        // The stored pool: each entry stamped with how it stands right now.
        ListTag pool = new ListTag();
        ReserveBook.Pool p = ReserveBook.get(level).pool(fort);
        // This is the full pool size, taken before the list below is cut at 100. It is the figure
        // count and perDay are based on.
        int count = p == null ? 0 : p.entries.size();
        // The beacon the player stands at is the reference point for travel time
        // (0 = none, every entry then counts as here).
        BlockPos beacon = Reserve.beaconAt(level, sp.m_20148_(), sp.m_20185_(), sp.m_20189_());
        long home = beacon == null ? 0L : beacon.m_121878_();
        long now = level.m_46467_();
        if (p != null) for (ReserveBook.Entry e : p.entries) {
            if (pool.size() >= 100) break;
            CompoundTag et = new CompoundTag();
            et.m_128362_("id", e.fighter.id);
            et.m_128359_("name", e.fighter.name);
            et.m_128359_("race", e.race);
            et.m_128405_("skill", e.skill);
            et.m_128379_("wounded", e.wounded);
            // With no beacon, travel is not computed and every entry is reported as HERE.
            Reserve.Where wh = home == 0L ? Reserve.Where.HERE : Reserve.where(e, home);
            et.m_128359_("st", wh.name());
            // Minutes until the stated condition clears: the walk back for AWAY, nothing for
            // HERE, otherwise the time left until arrival.
            et.m_128405_("mins", wh == Reserve.Where.AWAY ? Reserve.minutes(Reserve.travel(e, home))
                    : wh == Reserve.Where.HERE ? 0
                    : Reserve.minutes(e.arriveAt - now));
            pool.add(et);
        }
        tag.m_128365_("pool", pool);
        tag.m_128405_("count", count);
        tag.m_128405_("perDay", Reserve.portions(count));
        // Days of food left, only for a player polity.
        PolityRef pid = Polity.of(sp);
        // Any polity that is not a player's gets 0 days.
        tag.m_128405_("days", pid.isPlayer() ? Reserve.daysLeft(level, pid.player(), fort) : 0);
        // This is 0 when the fort has no pool yet.
        tag.m_128405_("hungry", p == null ? 0 : p.hungryDays);
        return tag;
    }
}
