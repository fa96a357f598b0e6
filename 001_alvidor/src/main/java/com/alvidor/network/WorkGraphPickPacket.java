/*
 * Binds a STATION or STORAGE node to a block position the player picked. handle checks the node
 * type first, then the owner's territory through WorkGraph.validPos, and only then the block
 * itself. For STORAGE the block must be a chest or a barrel, or have a Container block entity; for
 * STATION it must resolve to a StationKind other than UNKNOWN, and that kind is written to the
 * node. Each rejection sends the player a translated message, while a success stores the position,
 * confirms and sends a sync.
 */
package com.alvidor.network;

import com.alvidor.entity.ai.StationKind;
import com.alvidor.work.NodeType;
import com.alvidor.work.WorkGraph;
import com.alvidor.work.WorkNode;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraftforge.network.NetworkEvent;

/**
 * Owner → server command: bind a STATION or STORAGE node to a placed block.
 * For STATION the block must resolve to a known [StationKind]; for
 * STORAGE it must be a chest/barrel/any [Container] block-entity. Non-territory
 * blocks are rejected.
 */
public final class WorkGraphPickPacket {

    public final int nodeId;
    public final BlockPos pos;

    public WorkGraphPickPacket(int nodeId, BlockPos pos) {
        this.nodeId = nodeId;
        this.pos = pos;
    }

    public static void encode(WorkGraphPickPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.nodeId);
        // The node id is written first and the position second; decode reads them back in that
        // order.
        buf.m_130064_(pkt.pos);
    }

    public static WorkGraphPickPacket decode(FriendlyByteBuf buf) {
        return new WorkGraphPickPacket(buf.m_130242_(), buf.m_130135_());
    }

    public static void handle(WorkGraphPickPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) {
                return;
            }
            UUID owner = WorkOrdersNet.graphOwner(sp);
            if (owner == null) {
                return;
            }
            ServerLevel level = sp.m_284548_();
            WorkGraph.Graph graph = WorkGraph.get(level).of(owner);
            WorkNode node = graph.node(pkt.nodeId);
            // Only STATION and STORAGE nodes can be bound, and requests for any other node end
            // silently.
            if (node == null || (node.type != NodeType.STATION && node.type != NodeType.STORAGE)) {
                return;
            }
            // The territory check runs before the block checks, so a block outside the territory
            // is reported as not_your_territory even if it is also not a chest or station.
            if (!WorkGraph.validPos(level, owner, pkt.pos)) {
                msg(sp, "alvidor.msg.workorders.not_your_territory");
                return;
            }
            if (node.type == NodeType.STORAGE) {
                Block block = level.m_8055_(pkt.pos).m_60734_();
                // A block passes if any one of the three tests holds, so a modded block whose
                // block entity is a Container is also accepted as storage.
                if (!(block instanceof ChestBlock) && !(block instanceof BarrelBlock)
                        && !(level.m_7702_(pkt.pos) instanceof Container)) {
                    msg(sp, "alvidor.msg.workorders.not_a_chest");
                    return;
                }
            } else {
                // Picking a block also resets the node's targetKind to the kind found there,
                // replacing any kind set earlier through SET_PARAM "kind".
                StationKind kind = StationKind.resolve(level, pkt.pos);
                if (kind == StationKind.UNKNOWN) {
                    msg(sp, "alvidor.msg.workorders.not_a_station");
                    return;
                }
                node.targetKind = kind;
            }
            graph.mark();
            node.pos = pkt.pos.m_7949_();
            graph.touch();
            msg(sp, "alvidor.msg.workorders.picked");
            WorkGraphSyncPacket.sendTo(sp);
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Every message here is a translation key sent to the sender.
     */
    private static void msg(ServerPlayer sp, String key) {
        sp.m_5661_(Component.m_237115_(key), true);
    }

}
