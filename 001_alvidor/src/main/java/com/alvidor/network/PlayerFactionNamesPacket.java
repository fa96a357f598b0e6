/*
 * Builds, sends and applies a snapshot of every player's effective faction name, together with
 * that player's leader UUID and the leader's colour. On the server, broadcast reads
 * PlayerFactionData, makes one Entry per name and sends the packet to all connected players.
 * encode and decode carry the entry count and then each entry's player, name, leader and colour in
 * a fixed order. On the client, handle hands the decoded list to PlayerFactionNamesState.set.
 */
package com.alvidor.network;

import com.alvidor.client.gui.PlayerFactionNamesState;
import com.alvidor.factions.PlayerFactionData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * S→C: the effective faction names of players, keyed by player UUID, together
 * with each player's faction leader and that faction's colour.
 */
public final class PlayerFactionNamesPacket {

    /** One player's nameplate settings. */
    public record Entry(UUID player, String name, UUID leader, int color) {}

    public final List<Entry> entries;

    public PlayerFactionNamesPacket(List<Entry> entries) { this.entries = entries; }

    public static void encode(PlayerFactionNamesPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.entries.size());
        for (Entry e : pkt.entries) {
            buf.m_130077_(e.player());
            // Both encode and decode pass 24 for the name, and the two values must stay equal.
            buf.m_130072_(e.name(), 24);
            buf.m_130077_(e.leader());
            buf.writeInt(e.color());
        }
    }

    public static PlayerFactionNamesPacket decode(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        List<Entry> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Arguments are evaluated left to right, so the player UUID, name, leader UUID and
            // colour are read in the same order encode writes them.
            list.add(new Entry(buf.m_130259_(), buf.m_130136_(24),
                    buf.m_130259_(), buf.readInt()));
        }
        return new PlayerFactionNamesPacket(list);
    }

    public static void handle(PlayerFactionNamesPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // Runs only on a physical client, after being queued onto its main thread.
        ctx.get().enqueueWork(() ->
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> PlayerFactionNamesState.set(pkt.entries)));
        ctx.get().setPacketHandled(true);
    }

    /** Broadcasts the names map to every connected player. */
    public static void broadcast(MinecraftServer server) {
        PlayerFactionData pf = PlayerFactionData.get(server.m_129783_());
        List<Entry> entries = new ArrayList<>();
        for (Map.Entry<UUID, String> e : pf.allEffectiveNames().entrySet()) {
            // The colour is taken from the player's leader rather than from the player, so players
            // who share a leader receive that leader's colour.
            UUID leader = pf.leaderOf(e.getKey());
            entries.add(new Entry(e.getKey(), e.getValue(), leader, pf.colorOf(leader)));
        }
        // Every client receives the full list on each call, not just the entries that changed.
        KenshiPackets.CHANNEL.send(PacketDistributor.ALL.noArg(),
                new PlayerFactionNamesPacket(entries));
    }
}
