/*
 * Takes a copied set of nodes and links and adds it to the sender's work graph. handle creates
 * each node under a fresh id, copies its settings, and records old-to-new ids in a map; it then
 * recreates only the links whose two ends were both added. A bound block is kept only if it is
 * still a valid position for the owner, and a worker only if the sender owns it and no node holds
 * it yet. A paste must carry 1 to 64 nodes, and adding stops once the graph reaches 256 nodes.
 */
package com.alvidor.network;

import com.alvidor.work.NodeType;
import com.alvidor.work.WorkGraph;
import com.alvidor.work.WorkLink;
import com.alvidor.work.WorkNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Owner → server: paste a copied sub-graph. The server adds the nodes under
 * fresh ids and remaps the copied links onto them.
 *
 * <p>A paste carries at most 64 nodes, and stops adding once the graph
 * holds 256 nodes.
 */
public final class WorkGraphPastePacket {

    public final List<WorkNode> nodes;
    public final List<WorkLink> links;

    public WorkGraphPastePacket(List<WorkNode> nodes, List<WorkLink> links) {
        this.nodes = nodes;
        this.links = links;
    }

    public static void encode(WorkGraphPastePacket pkt, FriendlyByteBuf buf) {
        // Each list is written as a count followed by its entries, and decode reads them back in
        // the same order.
        buf.m_130130_(pkt.nodes.size());
        for (WorkNode node : pkt.nodes) {
            node.write(buf);
        }
        buf.m_130130_(pkt.links.size());
        for (WorkLink link : pkt.links) {
            link.write(buf);
        }
    }

    public static WorkGraphPastePacket decode(FriendlyByteBuf buf) {
        int nodeCount = buf.m_130242_();
        // The 64 and readableBytes bounds only cap the list's starting capacity; the loops still
        // read as many entries as the count declares.
        List<WorkNode> nodes = new ArrayList<>(Math.max(0, Math.min(nodeCount, 64)));
        for (int i = 0; i < nodeCount; i++) {
            nodes.add(WorkNode.read(buf));
        }
        int linkCount = buf.m_130242_();
        List<WorkLink> links = new ArrayList<>(Math.max(0, Math.min(linkCount, buf.readableBytes())));
        for (int i = 0; i < linkCount; i++) {
            links.add(WorkLink.read(buf));
        }
        return new WorkGraphPastePacket(nodes, links);
    }

    public static void handle(WorkGraphPastePacket pkt, Supplier<NetworkEvent.Context> ctx) {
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
            // The size check comes before graph.mark, so a rejected paste adds no undo step and
            // sends no sync.
            if (pkt.nodes.isEmpty() || pkt.nodes.size() > 64) {
                return;
            }
            graph.mark();
            // idMap maps each copied node's id to the id of the new node. For example, copied
            // nodes 7 and 9 added as 31 and 32 turn link 7→9 into 31→32.
            Map<Integer, Integer> idMap = new HashMap<>();
            for (WorkNode src : pkt.nodes) {
                // Hitting the cap leaves the remaining copied nodes out of idMap, so any link that
                // touches them is dropped below.
                if (graph.nodeCount() >= 256) {
                    break;
                }
                WorkNode node = graph.addNode(src.type, src.x, src.y);
                idMap.put(src.id, node.id);
                node.itemId = src.itemId;
                node.targetKind = src.targetKind;
                node.portType = src.portType;
                node.mode = src.mode;
                node.inputCount = src.inputCount;
                node.outputCount = src.outputCount;
                node.params.putAll(src.params);
                // Keep the bound block only if it is still valid for this owner.
                if (src.pos != null && WorkGraph.validPos(level, owner, src.pos)) {
                    node.pos = src.pos;
                }
                // Assign a worker only if owned and not already on another node.
                if (src.type == NodeType.WORKER && src.entityId != null
                        && WorkOrdersNet.ownedWorker(sp, src.entityId) != null
                        && graph.workerNode(src.entityId) == null) {
                    node.entityId = src.entityId;
                }
            }
            // Links are rebuilt only after every node has been added, so both ends can be found in
            // idMap; links to nodes outside the copied set are skipped.
            for (WorkLink l : pkt.links) {
                Integer from = idMap.get(l.fromNode());
                Integer to = idMap.get(l.toNode());
                if (from != null && to != null) {
                    graph.link(level, from, l.fromPort(), to, l.toPort());
                }
            }
            graph.touch();
            WorkGraphSyncPacket.sendTo(sp);
        });
        ctx.get().setPacketHandled(true);
    }
}
