/*
 * Asks the server to open a muster window for a named target and a campaign kind. The name is a
 * city name, a player name or, for intercepts, a campaign id, and MusterServer.open resolves it.
 */
package com.alvidor.war.muster;

import com.alvidor.war.Campaign;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C→S: открыть окно сбора под названную цель и выбранный тип похода. */
public final class MusterOpenPacket {

    public final String target;
    public final Campaign.Kind kind;

    public MusterOpenPacket(String target, Campaign.Kind kind) {
        this.target = target;
        this.kind = kind;
    }

    public static void encode(MusterOpenPacket p, FriendlyByteBuf buf) {
        // The name is capped at 64 characters. decode reads with the same cap, so both sides must
        // change together.
        buf.m_130072_(p.target, 64);
        buf.m_130068_(p.kind);
    }

    public static MusterOpenPacket decode(FriendlyByteBuf buf) {
        return new MusterOpenPacket(buf.m_130136_(64), buf.m_130066_(Campaign.Kind.class));
    }

    public static void handle(MusterOpenPacket p, Supplier<NetworkEvent.Context> ctx) {
        // Opening is queued as work, and only a packet with a sending player is acted on.
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp != null) {
                MusterServer.open(sp, p.target, p.kind);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
