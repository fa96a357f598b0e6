/*
 * Sends the server's set of UUIDs of players in PvP to the client. Encode writes the count and
 * then each UUID. Decode reads back at most 4096 entries into a fresh set, and the handler passes
 * it to PvpClientState.setRoster through KenshiPackets.onClient.
 */
package com.alvidor.network;

import com.alvidor.client.PvpClientState;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Сервер → клиент: набор UUID игроков в PvP. */
public record PvpRosterPacket(Set<UUID> pvp) {
    public static void encode(PvpRosterPacket p, FriendlyByteBuf b) {
        b.m_130130_(p.pvp.size());
        for (UUID u : p.pvp) b.m_130077_(u);
    }

    public static PvpRosterPacket decode(FriendlyByteBuf b) {
        // With a claimed count of 10000, only 4096 UUIDs are read, and the HashSet is presized to
        // that capped number.
        int n = Math.min(b.m_130242_(), 4096); // порог от вранья в размере
        Set<UUID> s = new HashSet<>(n);
        for (int i = 0; i < n; i++) s.add(b.m_130259_());
        return new PvpRosterPacket(s);
    }

    public static void handle(PvpRosterPacket p, Supplier<NetworkEvent.Context> ctx) {
        KenshiPackets.onClient(ctx, () -> PvpClientState.setRoster(p.pvp));
    }
}
