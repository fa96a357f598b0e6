/*
 * Sends a carry action code and a target entity id from client to server, where the handler passes
 * both to CarrySystem.handle for the sender.
 */
package com.alvidor.network;

import com.alvidor.carry.CarrySystem;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> Server: a carry action chosen by the client, with the id of
 * the entity it targets.
 */
public final class CarryActionPacket {

    /**
     * Action codes sent on the wire; their values must match how CarrySystem.handle reads the
     * action.
     */
    public static final int OPEN    = 0;
    public static final int PICKUP  = 1;
    public static final int RELEASE = 2;
    public static final int THROW   = 3;

    public final int action;
    public final int entityId;

    public CarryActionPacket(int action, int entityId) {
        this.action = action;
        this.entityId = entityId;
    }

    public static void encode(CarryActionPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.action);
        buf.m_130130_(pkt.entityId);
    }

    public static CarryActionPacket decode(FriendlyByteBuf buf) {
        return new CarryActionPacket(buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(CarryActionPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            // Action and id arrive as raw ints with no range check here, so values outside OPEN to
            // THROW reach CarrySystem unchanged.
            CarrySystem.handle(player, pkt.action, pkt.entityId);
        });
        ctx.get().setPacketHandled(true);
    }
}
