/*
 * Receives a client's report that it opened or closed dialog with an NPC and applies it on the
 * server thread to the matching KenshiMobBase. encode and decode carry just the entity id and the
 * flag, in that order.
 */
package com.alvidor.network;

import com.alvidor.entity.KenshiMobBase;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> Server: “I started/stopped talking with NPC X.”
 */
public final class DialogStatePacket {

    public final int entityId;
    public final boolean inDialog;

    public DialogStatePacket(int entityId, boolean inDialog) {
        this.entityId = entityId;
        this.inDialog = inDialog;
    }

    public static void encode(DialogStatePacket pkt, FriendlyByteBuf buf) {
        buf.writeInt(pkt.entityId);
        buf.writeBoolean(pkt.inDialog);
    }

    public static DialogStatePacket decode(FriendlyByteBuf buf) {
        return new DialogStatePacket(buf.readInt(), buf.readBoolean());
    }

    /**
     * An id that resolves to no entity, or to one that is not a KenshiMobBase, is dropped
     * silently. A context with no sender player is ignored too.
     */
    public static void handle(DialogStatePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) return;
            Entity e = sender.m_284548_().m_6815_(pkt.entityId);
            if (e instanceof KenshiMobBase mob) {
                // Don't let a player pin an NPC in place across the world!
                if (pkt.inDialog && sender.m_20270_(mob) > 8f) return;
                // Only entering dialog is gated by the 8f check, so a player can always release an
                // NPC even after walking away.
                mob.setInDialog(pkt.inDialog);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
