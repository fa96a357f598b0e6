package com.alvidor.network;

import com.alvidor.client.flight.JetFlightClient;
import com.alvidor.item.armor.Jetpack;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The jetpack engine switch, handled on whichever side receives it:
 *  - on the server (a sender is present) it sets the sender's engine state;
 *  - on the client it cuts the local engine via {@link JetFlightClient#engineCut}.
 */
public final class JetEnginePacket {
    private final boolean on;

    public JetEnginePacket(boolean on) { this.on = on; }

    public static void encode(JetEnginePacket p, FriendlyByteBuf buf) {
        buf.writeBoolean(p.on);
    }

    public static JetEnginePacket decode(FriendlyByteBuf buf) {
        return new JetEnginePacket(buf.readBoolean());
    }

    public static void handle(JetEnginePacket p, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // A sender is present only when this packet arrived at the server, so it selects the path.
        ServerPlayer sp = c.getSender();
        if (sp != null) {
            // sp is captured on receipt, and the queued task uses that same player.
            c.enqueueWork(() -> Jetpack.setEngine(sp, p.on));  // server path
        } else {
            // This branch goes through DistExecutor, so JetFlightClient is reached only on the
            // client.
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> JetFlightClient.engineCut()));
        }
        c.setPacketHandled(true);
    }
}
