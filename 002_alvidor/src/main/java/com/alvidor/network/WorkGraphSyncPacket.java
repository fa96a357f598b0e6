/*
 * Carries a full snapshot of a player's work graph to that player's client: version, every node,
 * then every link. sendTo builds it on the server from the player's graph and sends it to that one
 * player. handle gives the decoded copy to ClientWorkGraph through KenshiPackets.onClient.
 * WorkGraphEditPacket calls sendTo after each accepted edit and after most refused ones.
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
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * S2C: 플레이어 작업 그래프의 전체 스냅샷(버전 + 노드 + 링크).
 */
public final class WorkGraphSyncPacket {

	/**
	 * The graph's version, taken from g.version(); it is 0 when the player has no graph.
	 */
	public final int version;
	public final List<WorkNode> nodes;
	public final List<WorkLink> links;

	public WorkGraphSyncPacket(int version, List<WorkNode> nodes, List<WorkLink> links) {
		this.version = version;
		this.nodes = nodes;
		this.links = links;
	}

	public static void encode(WorkGraphSyncPacket pkt, FriendlyByteBuf buf) {
		// The order is version, node count, nodes, link count, links. decode reads the same
		// sequence, and each node and link must read back exactly what its write produced.
		buf.m_130130_(pkt.version);
		buf.m_130130_(pkt.nodes.size());
		for (WorkNode n : pkt.nodes) n.write(buf);
		buf.m_130130_(pkt.links.size());
		for (WorkLink l : pkt.links) l.write(buf);
	}

	public static WorkGraphSyncPacket decode(FriendlyByteBuf buf) {
		int version = buf.m_130242_();
		int nodeCount = buf.m_130242_();
		List<WorkNode> nodes = new ArrayList<>(nodeCount);
		for (int i = 0; i < nodeCount; i++) nodes.add(WorkNode.read(buf));
		int linkCount = buf.m_130242_();
		List<WorkLink> links = new ArrayList<>(linkCount);
		for (int i = 0; i < linkCount; i++) links.add(WorkLink.read(buf));
		return new WorkGraphSyncPacket(version, nodes, links);
	}

	public static void handle(WorkGraphSyncPacket pkt,
			Supplier<NetworkEvent.Context> ctx) {
		// Decoding can happen off the main thread; the client-side handoff is left to
		// KenshiPackets.onClient.
		KenshiPackets.onClient(ctx, () -> ClientWorkGraph.accept(pkt));
	}

	/** 플레이어에게 현재 그래프 스냅샷을 전송한다(그래프가 없으면 빈 스냅샷). */
	public static void sendTo(ServerPlayer sp) {
		UUID owner = WorkOrdersNet.graphOwner(sp);
		if (owner == null) return;
		// peek may return null, and then an empty snapshot with version 0 is sent.
		WorkGraph.Graph g = WorkGraph.get(sp.m_284548_()).peek(owner);
		// The node and link collections are copied into new lists before the packet is built.
		List<WorkNode> nodes = g == null ? List.of() : new ArrayList<>(g.nodes());
		List<WorkLink> links = g == null ? List.of() : new ArrayList<>(g.links());
		KenshiPackets.CHANNEL.send(
				PacketDistributor.PLAYER.with(() -> sp),
				new WorkGraphSyncPacket(g == null ? 0 : g.version(), nodes, links));
	}
}
