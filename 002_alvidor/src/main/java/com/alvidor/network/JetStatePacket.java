/*
 * Tells clients whether the jet engine for a numeric id is on, for JetRemoteClient to track. The
 * id and the flag are written and read in the same order. handle calls JetRemoteClient.state on
 * the main thread, and only on the client distribution.
 */
package com.alvidor.network;

import com.alvidor.client.flight.JetRemoteClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: the jet engine state (on or off) for the given id,
 * passed to {@link JetRemoteClient}.
 */
public final class JetStatePacket {
    private final int id;
    private final boolean on;

    public JetStatePacket(int id, boolean on) { this.id = id; this.on = on; }

    public static void encode(JetStatePacket p, FriendlyByteBuf buf) {
        buf.m_130130_(p.id);
        buf.writeBoolean(p.on);
    }

    public static JetStatePacket decode(FriendlyByteBuf buf) {
        return new JetStatePacket(buf.m_130242_(), buf.readBoolean());
    }

    public static void handle(JetStatePacket p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                JetRemoteClient.state(p.id, p.on)));
        ctx.get().setPacketHandled(true);
    }
}
