/*
 * Carries a client's request for AI diagnostics to the server, where handle puts AiDiag.request,
 * with the sending player, mode and entity id, on the work queue.
 */
package com.alvidor.network;

import com.alvidor.diag.AiDiag;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * CLIENT -> SERVER: запрос AI-диагностики. mode - режим запроса; entityId - целевая сущность.
 */
public final class AiDiagRequestPacket {

    public final byte mode;
    public final int entityId;

    public AiDiagRequestPacket(byte mode, int entityId) {
        this.mode = mode;
        this.entityId = entityId;
    }

    /**
     * The field order here, mode byte then entityId, must match decode, which reads them back in
     * the same order.
     */
    public static void encode(AiDiagRequestPacket pkt, FriendlyByteBuf buf) {
        buf.writeByte(pkt.mode);
        buf.m_130130_(pkt.entityId);
    }

    public static AiDiagRequestPacket decode(FriendlyByteBuf buf) {
        return new AiDiagRequestPacket(buf.readByte(), buf.m_130242_());
    }

    public static void handle(AiDiagRequestPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            // Without a sender (sp null) the request is dropped, and nothing is sent back from
            // here.
            if (sp != null) AiDiag.request(sp, pkt.mode, pkt.entityId);
        });
        ctx.get().setPacketHandled(true);
    }
}
