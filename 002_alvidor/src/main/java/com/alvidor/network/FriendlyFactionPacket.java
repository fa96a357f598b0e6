package com.alvidor.network;

import com.alvidor.client.gui.FriendlyFactionsState;
import com.alvidor.combat.FriendlyFactions;
import com.alvidor.factions.FactionId;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Friendly list: one packet in both directions.
 *
 * C→S: a single faction or own-squad/own-faction filter ({@code one != null});
 * the server answers with the full S→C state. {@code one == null} is ignored.
 *
 * S→C: {@code all} from {@link FriendlyFactions#rawOf} plus the hit filters.
 */
public final class FriendlyFactionPacket {

    /** C→S: who to change. S→C: {@code null}. */
    public final String one;
    /** C→S: target stance; S→C dummy. */
    public final boolean value;
    /** S→C: all friendly names (from {@link FriendlyFactions#rawOf}). C→S: empty list. */
    public final List<String> all;
    /** S→C: hit filter own squad. C→S: dummy. */
    public final boolean hitOwnSquad;
    /** S→C: hit filter own faction. C→S: dummy. */
    public final boolean hitOwnFaction;

    /**
     * The constructor is private, so toggle, toggleOwn, sendTo and decode are the only ways to
     * build one.
     */
    private FriendlyFactionPacket(String one, boolean value, List<String> all,
                                  boolean hitOwnSquad, boolean hitOwnFaction) {
        this.one = one;
        this.value = value;
        this.all = all;
        this.hitOwnSquad = hitOwnSquad;
        this.hitOwnFaction = hitOwnFaction;
    }

    /** C→S: set a faction in/out of the friendly list. */
    public static FriendlyFactionPacket toggle(FactionId f, boolean on) {
        // The server parses this back with FactionId.valueOf. The name must therefore be the exact
        // constant name.
        return new FriendlyFactionPacket(f.name(), on, List.of(), false, false);
    }

    /** C→S: toggle the hit filter for own faction or squad. {@code which} is {@link #OWN_SQUAD} or {@link #OWN_FACTION}. */
    public static FriendlyFactionPacket toggleOwn(String which, boolean on) {
        return new FriendlyFactionPacket(which, on, List.of(), false, false);
    }

    // Sentinel strings for the own-faction filters (distinct from FactionId names).
    public static final String OWN_SQUAD = "@own_squad";
    /**
     * The handler tests both sentinels before FactionId.valueOf, so they never reach it.
     */
    public static final String OWN_FACTION = "@own_faction";

    public static void encode(FriendlyFactionPacket m, FriendlyByteBuf buf) {
        // null is sent as "", and decode maps "" back to null. An empty string therefore can never
        // arrive as a real name.
        buf.m_130070_(m.one == null ? "" : m.one);
        buf.writeBoolean(m.value);
        // The count comes first, then each string. decode reads them in the same order.
        buf.m_130130_(m.all.size());
        for (String s : m.all) buf.m_130070_(s);
        buf.writeBoolean(m.hitOwnSquad);
        buf.writeBoolean(m.hitOwnFaction);
    }

    public static FriendlyFactionPacket decode(FriendlyByteBuf buf) {
        String one = buf.m_130277_();
        boolean v = buf.readBoolean();
        int n = buf.m_130242_();
        // Only the initial capacity is capped by the readable bytes, so a huge declared count
        // cannot size the list. The loop still reads all n strings.
        List<String> all = new ArrayList<>(Math.min(n, buf.readableBytes()));
        for (int i = 0; i < n; i++) all.add(buf.m_130277_());
        boolean hs = buf.readBoolean();
        boolean hf = buf.readBoolean();
        return new FriendlyFactionPacket(one.isEmpty() ? null : one, v, all, hs, hf);
    }

    /** Push the current friendly list and hit filters to the client. */
    public static void sendTo(ServerPlayer p) {
        // The S→C form leaves one null, with value false as a dummy.
        List<String> names = FriendlyFactions.rawOf(p);
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
            new FriendlyFactionPacket(null, false, names,
                FriendlyFactions.hitsOwnSquad(p), FriendlyFactions.hitsOwnFaction(p)));
    }

    public static void handle(FriendlyFactionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            // The direction is decided by the sender. Server-side handling has one, while
            // client-received packets have none.
            if (sender != null) {
                if (msg.one == null) return; // C→S with no faction: ignore
                // C→S: hit own-faction / own-squad toggles, or faction friendly stance.
                if (OWN_SQUAD.equals(msg.one) || OWN_FACTION.equals(msg.one)) {
                    // Filter toggles answer with the full state, just like faction toggles.
                    if (OWN_SQUAD.equals(msg.one))
                        FriendlyFactions.setHitsOwnSquad(sender, msg.value);
                    else
                        FriendlyFactions.setHitsOwnFaction(sender, msg.value);
                    sendTo(sender);
                    return;
                }
                // Only exact FactionId constant names pass, and case matters. Anything else throws
                // and is dropped without a reply.
                try { FriendlyFactions.set(sender, FactionId.valueOf(msg.one), msg.value); }
                catch (IllegalArgumentException e) { return; } // garbage: don't even answer
                // A reply is sent only after a successful set.
                sendTo(sender);
            } else {
                // S→C: hand the state to the client.
                DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT,
                    () -> () -> FriendlyFactionsState
                        .receive(msg.all, msg.hitOwnSquad, msg.hitOwnFaction));
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
