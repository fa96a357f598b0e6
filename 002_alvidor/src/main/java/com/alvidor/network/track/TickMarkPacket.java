/*
 * Once per server tick, at the start phase and only when at least one player is online, the server
 * sends its tick count to every client through the KenshiPackets channel, where the handler hands
 * it to ServerTickClock.mark.
 */
package com.alvidor.network.track;

import com.alvidor.client.ServerTickClock;
import com.alvidor.network.KenshiPackets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Carries the server tick count to all clients at the start of every server tick while players are
 * online.
 */
public final class TickMarkPacket {
    public final int tick;

    public TickMarkPacket(int tick) {
        this.tick = tick;
    }

    /**
     * The tick is the only field, so encode and decode must keep to this one matching write and
     * read.
     */
    public static void encode(TickMarkPacket packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.tick);
    }

    public static TickMarkPacket decode(FriendlyByteBuf buf) {
        return new TickMarkPacket(buf.m_130242_());
    }

    public static void handle(TickMarkPacket packet, Supplier<NetworkEvent.Context> ctx) {
        KenshiPackets.onClient(ctx, () -> ServerTickClock.mark(packet.tick));
    }

    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The phase check limits the broadcast to one per tick, and a player count of zero skips
        // it.
        if (event.phase != TickEvent.Phase.START || event.getServer().m_7416_() == 0) {
            return;
        }
        KenshiPackets.CHANNEL.send(PacketDistributor.ALL.noArg(), new TickMarkPacket(event.getServer().m_129921_()));
    }
}
