/*
 * Lets a player edit their own work graph from the client. Factory methods build one packet per
 * edit kind, and unused slots carry zeros or empty strings. On the server, handle looks up the
 * sender's graph, applies the action, and then always resends the graph through
 * WorkGraphSyncPacket. Two cases skip that resend: an unknown action and a move aimed at a missing
 * node. addNode and setParam check the inputs that come from the client, such as the ordinal
 * range, the 256-node cap and worker ownership, and drop a bad request without answering.
 */
package com.alvidor.network;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.StationKind;
import com.alvidor.work.NodeType;
import com.alvidor.work.PortType;
import com.alvidor.work.WorkGraph;
import com.alvidor.work.WorkNode;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C2S 그래프 편집. 플레이어의 그래프(소유자 = 플레이어 UUID)를 수정한다.
 * 워커 참조는 플레이어 소유여야 하고, 그래프당 워커 노드는 엔티티당 최대 1개.
 * 잘못된 페이로드는 조용히 무시한다.
 */
public final class WorkGraphEditPacket {

	/**
	 * These are the action codes on the wire and must stay the same on client and server.
	 */
	public static final int ADD_NODE = 0, REMOVE_NODE = 1, MOVE_NODE = 2,
			LINK = 3, UNLINK = 4, SET_PARAM = 5, CLEAR = 6;

	public final int action;
	public final int nodeId;   // MOVE/REMOVE/SET_PARAM/LINK 출력노드
	public final int x, y;     // ADD/MOVE 시 좌표
	public final int arg;      // ADD = NodeType ordinal, LINK = 입력 nodeId
	public final String keyA, keyB; // SET_PARAM 키 / LINK 포트 명
	public final UUID entityId;     // ADD WORKER / SET_PARAM "worker"
	public final String value;      // SET_PARAM / ADD 값

	public WorkGraphEditPacket(int action, int nodeId, int x, int y, int arg,
			String keyA, String keyB, UUID entityId, String value) {
		this.action = action;
		this.nodeId = nodeId;
		this.x = x;
		this.y = y;
		this.arg = arg;
		// Null strings become empty so encode never has to write null; entityId alone may stay
		// null, because encode sends it behind a presence flag.
		this.keyA = keyA == null ? "" : keyA;
		this.keyB = keyB == null ? "" : keyB;
		this.entityId = entityId;
		this.value = value == null ? "" : value;
	}

	public static WorkGraphEditPacket addNode(NodeType type, int x, int y,
			String value, UUID entityId) {
		return new WorkGraphEditPacket(ADD_NODE, 0, x, y, type.ordinal(),
				"", "", entityId, value);
	}

	public static WorkGraphEditPacket removeNode(int nodeId) {
		return new WorkGraphEditPacket(REMOVE_NODE, nodeId, 0, 0, 0,
				"", "", null, "");
	}

	public static WorkGraphEditPacket moveNode(int nodeId, int x, int y) {
		return new WorkGraphEditPacket(MOVE_NODE, nodeId, x, y, 0,
				"", "", null, "");
	}

	public static WorkGraphEditPacket link(int from, String fromPort, int to, String toPort) {
		// For LINK and UNLINK the target node id travels in arg, and the port names travel in keyA
		// and keyB.
		return new WorkGraphEditPacket(LINK, from, 0, 0, to, fromPort, toPort, null, "");
	}

	public static WorkGraphEditPacket unlink(int from, String fromPort, int to, String toPort) {
		return new WorkGraphEditPacket(UNLINK, from, 0, 0, to, fromPort, toPort, null, "");
	}

	public static WorkGraphEditPacket setParam(int nodeId, String key, String value) {
		return new WorkGraphEditPacket(SET_PARAM, nodeId, 0, 0, 0, key, "", null, value);
	}

	public static WorkGraphEditPacket assignWorker(int nodeId, UUID entityId) {
		// A worker is assigned through SET_PARAM with the key "worker"; a null entityId clears the
		// node's worker.
		return new WorkGraphEditPacket(SET_PARAM, nodeId, 0, 0, 0,
				"worker", "", entityId, "");
	}

	public static void encode(WorkGraphEditPacket pkt, FriendlyByteBuf buf) {
		buf.m_130130_(pkt.action);
		buf.m_130130_(pkt.nodeId);
		buf.m_130130_(pkt.x);
		buf.m_130130_(pkt.y);
		buf.m_130130_(pkt.arg);
		buf.m_130072_(pkt.keyA, 64);
		buf.m_130072_(pkt.keyB, 64);
		// The flag tells decode whether a UUID follows, so a missing entity costs only one
		// boolean.
		buf.writeBoolean(pkt.entityId != null);
		if (pkt.entityId != null) buf.m_130077_(pkt.entityId);
		// value allows 256, larger than the 64 for keys, and decode must use the same limit.
		buf.m_130072_(pkt.value, 256);
	}

	public static WorkGraphEditPacket decode(FriendlyByteBuf buf) {
		int action = buf.m_130242_();
		int nodeId = buf.m_130242_();
		int x = buf.m_130242_(), y = buf.m_130242_();
		int arg = buf.m_130242_();
		String keyA = buf.m_130136_(64), keyB = buf.m_130136_(64);
		UUID ent = buf.readBoolean() ? buf.m_130259_() : null;
		return new WorkGraphEditPacket(action, nodeId, x, y, arg,
				keyA, keyB, ent, buf.m_130136_(256));
	}

	public static void handle(WorkGraphEditPacket pkt,
			Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> {
			ServerPlayer sp = ctx.get().getSender();
			if (sp == null) return;
			UUID owner = WorkOrdersNet.graphOwner(sp);
			if (owner == null) return;
			// of is used, not peek, so an edit always has a graph to act on.
			WorkGraph.Graph g = WorkGraph.get(sp.m_284548_()).of(owner);
			g.mark();
			switch (pkt.action) {
				case ADD_NODE -> addNode(sp, g, pkt, owner);
				case REMOVE_NODE -> g.removeNode(pkt.nodeId);
				case MOVE_NODE -> {
					WorkNode n = g.node(pkt.nodeId);
					// This return leaves the queued task, so the resend at the end is skipped as
					// well.
					if (n == null) return; // 미지 id → 변경 없음, 재전송 없음
					n.x = pkt.x;
					n.y = pkt.y;
					g.touch();
				}
				case LINK -> g.link(sp.m_284548_(), pkt.nodeId, pkt.keyA, pkt.arg, pkt.keyB);
				case UNLINK -> g.unlink(pkt.nodeId, pkt.keyA, pkt.arg, pkt.keyB);
				case SET_PARAM -> setParam(sp, g, pkt);
				case CLEAR -> {
					// 전부 지우기.
					for (int id : g.nodes().stream().map(n -> n.id).toList())
						g.removeNode(id);
				}
				default -> {
					// Unknown action codes end here without a resend.
					return;
				}
			}
			// 편집 후(거부된 편집 포함) 확정된 그래프를 재전송해 클라 UI를 맞춘다.
			WorkGraphSyncPacket.sendTo(sp);
		});
		ctx.get().setPacketHandled(true);
	}

	private static void addNode(ServerPlayer sp, WorkGraph.Graph g,
			WorkGraphEditPacket pkt, UUID owner) {
		NodeType[] types = NodeType.values();
		// The ordinal comes from the client, so it is range-checked before indexing; arg 99 with
		// fewer types is dropped.
		if (pkt.arg < 0 || pkt.arg >= types.length) return;
		// 그래프당 노드 256개 상한.
		if (g.nodeCount() >= 256) return;
		NodeType type = types[pkt.arg];
		if (type == NodeType.WORKER) {
			if (pkt.entityId == null) return;
			// 소유권 재검증: 플레이어 소유 + 그래프당 엔티티당 1개.
			if (WorkOrdersNet.ownedWorker(sp, pkt.entityId) == null) return;
			// Ownership is checked first, then uniqueness: a second WORKER node for an entity
			// already in this graph is refused.
			if (g.workerNode(pkt.entityId) != null) return;
		}
		WorkNode n = g.addNode(type, pkt.x, pkt.y);
		switch (type) {
			case WORKER -> n.entityId = pkt.entityId;
			case ITEM -> n.itemId = pkt.value.isEmpty() ? null : pkt.value;
			case SELECT -> {
				try {
					// An unknown port type name falls back to ITEM instead of rejecting the node.
					n.portType = PortType.valueOf(pkt.value);
				} catch (IllegalArgumentException ignored) {
					n.portType = PortType.ITEM;
				}
			}
			case STATION -> {
				try {
					// An unknown station kind leaves targetKind at whatever addNode gave the new
					// node; the node is still kept.
					n.targetKind = StationKind.valueOf(pkt.value);
				} catch (IllegalArgumentException ignored) {
				}
			}
			default -> {
			}
		}
		g.touch();
	}

	/**
	 * Only nodes that exist are changed, and g.touch runs only after a change is accepted. A bad
	 * key or value returns early, so the graph is left unchanged, though handle still resends it.
	 */
	private static void setParam(ServerPlayer sp, WorkGraph.Graph g, WorkGraphEditPacket pkt) {
		WorkNode n = g.node(pkt.nodeId);
		if (n == null) return;
		switch (pkt.keyA) {
			case "item" -> n.itemId = pkt.value.isEmpty() ? null : pkt.value;
			case "worker" -> {
				if (n.type != NodeType.WORKER) return;
				if (pkt.entityId == null) {
					n.entityId = null;
					break;
				}
				if (WorkOrdersNet.ownedWorker(sp, pkt.entityId) == null) return;
				WorkNode other = g.workerNode(pkt.entityId);
				// The request is refused when any node in this graph already holds this entity.
				if (other != null) return; // 이 그래프에서 엔티티당 1개
				n.entityId = pkt.entityId;
			}
			case "mode" -> {
				try {
					n.mode = WorkNode.SelectMode.valueOf(pkt.value);
				} catch (IllegalArgumentException ignored) {
					return;
				}
			}
			case "kind" -> {
				try {
					n.targetKind = StationKind.valueOf(pkt.value);
					// Any pinned position belongs to the old kind, so it is cleared.
					n.pos = null; // 종류가 바뀌면 고정 위치를 해제한다
				} catch (IllegalArgumentException ignored) {
					return;
				}
			}
			case "recipe", "crop", "animal", "cap", "quota" -> {
				// An empty value deletes the key, so clearing a field in the UI removes the entry
				// instead of storing "".
				if (pkt.value.isEmpty()) n.params.remove(pkt.keyA);
				else n.params.put(pkt.keyA, pkt.value);
			}
			default -> {
				return;
			}
		}
		g.touch();
	}
}
