/*
 * Asks the server to undo, or with the redo flag set to redo, a step on the sender's work graph,
 * using the snapshots the edit handlers record with graph.mark. handle calls graph.undo or
 * graph.redo and sends a sync only when that call returns true.
 */
package com.alvidor.network;

import com.alvidor.work.WorkGraph;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Owner → server command: undo or redo the last graph edit. When that
 * changes the graph, the server replies with a sync so the client view refreshes.
 */
public final class WorkGraphUndoPacket {

    /**
     * The flag picks the direction: true calls graph.redo and false calls graph.undo.
     */
    public final boolean redo;

    public WorkGraphUndoPacket(boolean redo) {
        this.redo = redo;
    }

    public static void encode(WorkGraphUndoPacket pkt, FriendlyByteBuf buf) {
        buf.writeBoolean(pkt.redo);
    }

    public static WorkGraphUndoPacket decode(FriendlyByteBuf buf) {
        return new WorkGraphUndoPacket(buf.readBoolean());
    }

    public static void handle(WorkGraphUndoPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) {
                return;
            }
            UUID owner = WorkOrdersNet.graphOwner(sp);
            if (owner == null) {
                return;
            }
            WorkGraph.Graph graph = WorkGraph.get(sp.m_284548_()).of(owner);
            // No mark is taken here, since undo and redo act on the snapshots already saved. A
            // false result means nothing changed, so no sync is sent.
            boolean ok = pkt.redo ? graph.redo() : graph.undo();
            if (ok) {
                WorkGraphSyncPacket.sendTo(sp);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
