/*
 * Carries a full snapshot of one player's work graph from server to client: the version counter,
 * every node and every link. The server handlers call sendTo after each change, and sendTo reads
 * the sender's graph with peek and sends the lists to that one player. On the client, handle
 * passes the decoded packet to ClientWorkGraph.accept.
 */
package com.alvidor.network;

import com.alvidor.client.gui.ClientWorkGraph;
import com.alvidor.work.WorkGraph;
import com.alvidor.work.WorkLink;
import com.alvidor.work.WorkNode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server → client snapshot of the player's work graph, together with the
 * graph's version counter.
 */
public final class WorkGraphSyncPacket {

    public final int version;
    public final List<WorkNode> nodes;
    public final List<WorkLink> links;

    public WorkGraphSyncPacket(int version, List<WorkNode> nodes, List<WorkLink> links) {
        this.version = version;
        this.nodes = nodes;
        this.links = links;
    }

    public static void encode(WorkGraphSyncPacket pkt, FriendlyByteBuf buf) {
        // The order is version, node count and nodes, then link count and links, and decode must
        // read them back in the same order.
        buf.m_130130_(pkt.version);
        buf.m_130130_(pkt.nodes.size());
        for (WorkNode node : pkt.nodes) {
            node.write(buf);
        }
        buf.m_130130_(pkt.links.size());
        for (WorkLink link : pkt.links) {
            link.write(buf);
        }
    }

    public static WorkGraphSyncPacket decode(FriendlyByteBuf buf) {
        int version = buf.m_130242_();
        int nodeCount = buf.m_130242_();
        List<WorkNode> nodes = new ArrayList<>(nodeCount);
        for (int i = 0; i < nodeCount; i++) {
            nodes.add(WorkNode.read(buf));
        }
        int linkCount = buf.m_130242_();
        List<WorkLink> links = new ArrayList<>(linkCount);
        for (int i = 0; i < linkCount; i++) {
            links.add(WorkLink.read(buf));
        }
        return new WorkGraphSyncPacket(version, nodes, links);
    }

    /**
     * DistExecutor runs the client-side call only on the client dist, so ClientWorkGraph is not
     * touched by this code on a dedicated server.
     */
    public static void handle(WorkGraphSyncPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(
                        Dist.CLIENT,
                        () -> () -> ClientWorkGraph.accept(pkt)));
        ctx.get().setPacketHandled(true);
    }

    public static void sendTo(ServerPlayer sp) {
        UUID owner = WorkOrdersNet.graphOwner(sp);
        if (owner == null) {
            return;
        }
        // sendTo uses peek instead of of, unlike the edit handlers. When peek returns null, an
        // empty graph with version 0 is sent.
        WorkGraph.Graph graph = WorkGraph.get(sp.m_284548_()).peek(owner);
        // The node and link lists are copied into new ArrayLists, so the packet holds its own
        // lists when it is encoded; the node objects in them are still shared with the graph.
        List<WorkNode> nodes = graph == null ? List.of() : new ArrayList<>(graph.nodes());
        List<WorkLink> links = graph == null ? List.of() : new ArrayList<>(graph.links());
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                new WorkGraphSyncPacket(graph == null ? 0 : graph.version(), nodes, links));
    }

}
