/*
 * Defines the owner-to-server command that edits a player's work graph: add, remove or move a
 * node, link or unlink ports, set a node parameter, or clear the graph. Factory methods pack each
 * action into the same fixed set of fields, and encode and decode carry them across in a fixed
 * order. On the server, handle looks up the sender's graph, takes an undo snapshot, dispatches on
 * the action code to the graph calls or to the addNode and setParam helpers, and then sends the
 * sender a fresh WorkGraphSyncPacket. Worker nodes are only bound to mobs the sender owns that no
 * other node in the graph holds yet.
 */
package com.alvidor.network;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.StationKind;
import com.alvidor.work.NodeType;
import com.alvidor.work.PortType;
import com.alvidor.work.WorkGraph;
import com.alvidor.work.WorkNode;

import java.util.Iterator;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Owner → server command for editing the work graph. The [owner] of the
 * graph is {@code sp.m_20148_()}; only workers the sender owns can be
 * placed as nodes.
 *
 * <p>[arg] is the [NodeType] ordinal for ADD_NODE and the target node id
 * for LINK/UNLINK.
 */
public final class WorkGraphEditPacket {

    /**
     * Action codes travel as plain ints and select the branch in handle; a code outside 0..6 hits
     * the default branch, which sends no sync.
     */
    public static final int ADD_NODE = 0;
    public static final int REMOVE_NODE = 1;
    public static final int MOVE_NODE = 2;
    public static final int LINK = 3;
    public static final int UNLINK = 4;
    public static final int SET_PARAM = 5;
    public static final int CLEAR = 6;

    public final int action;
    public final int nodeId;
    public final int x, y;
    public final int arg;
    /**
     * keyA and keyB hold the source and target port names for LINK and UNLINK; for SET_PARAM, keyA
     * holds the parameter key and keyB is unused.
     */
    public final String keyA, keyB;
    public final UUID entityId;
    public final String value;

    /**
     * The null strings are turned into "" so that encode always has a string to write and the
     * handlers' isEmpty checks on value never meet null; entityId may stay null.
     */
    public WorkGraphEditPacket(int action, int nodeId, int x, int y, int arg,
                               String keyA, String keyB, UUID entityId, String value) {
        this.action = action;
        this.nodeId = nodeId;
        this.x = x;
        this.y = y;
        this.arg = arg;
        this.keyA = keyA == null ? "" : keyA;
        this.keyB = keyB == null ? "" : keyB;
        this.entityId = entityId;
        this.value = value == null ? "" : value;
    }

    // --- factories ---------------------------------------------------------

    public static WorkGraphEditPacket addNode(NodeType type, int x, int y,
                                              String value, UUID entityId) {
        // The NodeType ordinal travels in arg, so both sides need the same NodeType order; addNode
        // on the server bounds-checks it against values().
        return new WorkGraphEditPacket(ADD_NODE, 0, x, y, type.ordinal(), "", "", entityId, value);
    }

    public static WorkGraphEditPacket removeNode(int nodeId) {
        return new WorkGraphEditPacket(REMOVE_NODE, nodeId, 0, 0, 0, "", "", null, "");
    }

    public static WorkGraphEditPacket moveNode(int nodeId, int x, int y) {
        return new WorkGraphEditPacket(MOVE_NODE, nodeId, x, y, 0, "", "", null, "");
    }

    public static WorkGraphEditPacket link(int from, String fromPort, int to, String toPort) {
        // The source node id goes in nodeId and the target node id in arg. For example, link(3,
        // "out", 8, "in") gives nodeId=3, arg=8, keyA="out", keyB="in".
        return new WorkGraphEditPacket(LINK, from, 0, 0, to, fromPort, toPort, null, "");
    }

    public static WorkGraphEditPacket unlink(int from, String fromPort, int to, String toPort) {
        return new WorkGraphEditPacket(UNLINK, from, 0, 0, to, fromPort, toPort, null, "");
    }

    public static WorkGraphEditPacket setParam(int nodeId, String key, String value) {
        return new WorkGraphEditPacket(SET_PARAM, nodeId, 0, 0, 0, key, "", null, value);
    }

    /**
     * Reuses SET_PARAM with the key "worker"; a null entityId clears the node's worker instead of
     * assigning one.
     */
    public static WorkGraphEditPacket assignWorker(int nodeId, UUID entityId) {
        return new WorkGraphEditPacket(SET_PARAM, nodeId, 0, 0, 0, "worker", "", entityId, "");
    }

    // --- codec -------------------------------------------------------------

    public static void encode(WorkGraphEditPacket pkt, FriendlyByteBuf buf) {
        // decode must read the fields in exactly this order: five ints, two keys of up to 64
        // chars, an optional UUID, then a value of up to 256 chars.
        buf.m_130130_(pkt.action);
        buf.m_130130_(pkt.nodeId);
        buf.m_130130_(pkt.x);
        buf.m_130130_(pkt.y);
        buf.m_130130_(pkt.arg);
        buf.m_130072_(pkt.keyA, 64);
        buf.m_130072_(pkt.keyB, 64);
        // A presence flag comes before the UUID, because the UUID is written only when it is
        // non-null.
        buf.writeBoolean(pkt.entityId != null);
        if (pkt.entityId != null) {
            buf.m_130077_(pkt.entityId);
        }
        buf.m_130072_(pkt.value, 256);
    }

    public static WorkGraphEditPacket decode(FriendlyByteBuf buf) {
        int action = buf.m_130242_();
        int nodeId = buf.m_130242_();
        int x = buf.m_130242_();
        int y = buf.m_130242_();
        int arg = buf.m_130242_();
        String keyA = buf.m_130136_(64);
        String keyB = buf.m_130136_(64);
        // The UUID is read only when the flag written by encode is true; otherwise entityId
        // decodes as null.
        UUID ent = buf.readBoolean() ? buf.m_130259_() : null;
        String value = buf.m_130136_(256);
        return new WorkGraphEditPacket(action, nodeId, x, y, arg, keyA, keyB, ent, value);
    }

    // --- handler -----------------------------------------------------------

    public static void handle(WorkGraphEditPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // The lambda is queued to run later on the server thread, so graph edits do not race with
        // the world tick; setPacketHandled below runs right away.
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
            // Every edit is undoable; snapshot the graph before applying it.
            graph.mark();
            switch (pkt.action) {
                case ADD_NODE -> addNode(sp, graph, pkt, owner);
                case REMOVE_NODE -> graph.removeNode(pkt.nodeId);
                // A move to a missing node returns from the lambda, so no sync is sent. A rejected
                // ADD_NODE or SET_PARAM only leaves its helper, and the sync is still sent.
                case MOVE_NODE -> {
                    WorkNode node = graph.node(pkt.nodeId);
                    if (node == null) {
                        return;
                    }
                    node.x = pkt.x;
                    node.y = pkt.y;
                    graph.touch();
                }
                case LINK -> graph.link(sp.m_284548_(), pkt.nodeId, pkt.keyA, pkt.arg, pkt.keyB);
                case UNLINK -> graph.unlink(pkt.nodeId, pkt.keyA, pkt.arg, pkt.keyB);
                case SET_PARAM -> setParam(sp, graph, pkt);
                case CLEAR -> {
                    // The ids are collected into a list before any removal, so removeNode runs
                    // only after the stream over graph.nodes() has finished.
                    for (int id : graph.nodes().stream().map(n -> n.id).toList()) {
                        graph.removeNode(id);
                    }
                }
                default -> {
                    return;
                }
            }
            WorkGraphSyncPacket.sendTo(sp);
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Every check runs before graph.addNode, so a rejected request never creates a node. Checked
     * in order: arg must be a valid ordinal, the graph must hold fewer than 256 nodes, and a
     * WORKER needs an entity the sender owns that no node already holds.
     */
    private static void addNode(ServerPlayer sp, WorkGraph.Graph graph,
                                WorkGraphEditPacket pkt, UUID owner) {
        NodeType type;
        NodeType[] types = NodeType.values();
        if (pkt.arg < 0 || pkt.arg >= types.length) {
            return;
        }
        if (graph.nodeCount() >= 256) {
            return;
        }
        type = types[pkt.arg];
        if (type == NodeType.WORKER) {
            if (pkt.entityId == null) {
                return;
            }
            KenshiMobBase mob = WorkOrdersNet.ownedWorker(sp, pkt.entityId);
            if (mob == null) {
                return;
            }
            if (graph.workerNode(pkt.entityId) != null) {
                return; // worker already assigned
            }
        }
        WorkNode node = graph.addNode(type, pkt.x, pkt.y);
        switch (type) {
            case WORKER -> node.entityId = pkt.entityId;
            // For an ITEM node, an empty value means no item, stored as null.
            case ITEM -> node.itemId = pkt.value.isEmpty() ? null : pkt.value;
            case SELECT -> {
                try {
                    // An unknown port name for a SELECT node falls back to PortType.ITEM. For
                    // example, value "FOO" makes valueOf throw, and the node gets ITEM.
                    node.portType = PortType.valueOf(pkt.value);
                } catch (IllegalArgumentException ignored) {
                    node.portType = PortType.ITEM;
                }
            }
            case STATION -> {
                try {
                    node.targetKind = StationKind.valueOf(pkt.value);
                } catch (IllegalArgumentException ignored) {
                    // unrecognised kind: keep the node's default
                }
            }
            default -> {
            }
        }
        graph.touch();
    }

    /**
     * touch runs only when a parameter really changed. A missing node, an unknown key, a bad enum
     * name or a rejected worker returns early, and the graph is left as it was.
     */
    private static void setParam(ServerPlayer sp, WorkGraph.Graph graph, WorkGraphEditPacket pkt) {
        WorkNode node = graph.node(pkt.nodeId);
        if (node == null) {
            return;
        }
        switch (pkt.keyA) {
            // "item" uses the same rule as ADD_NODE: an empty value clears itemId to null.
            case "item" -> node.itemId = pkt.value.isEmpty() ? null : pkt.value;
            case "mode" -> {
                try {
                    node.mode = WorkNode.SelectMode.valueOf(pkt.value);
                } catch (IllegalArgumentException ignored) {
                    return;
                }
            }
            case "kind" -> {
                try {
                    node.targetKind = StationKind.valueOf(pkt.value);
                    node.pos = null; // re-picked by PickPacket
                } catch (IllegalArgumentException ignored) {
                    return;
                }
            }
            // These free-form keys go straight into node.params. An empty value removes the key,
            // so sending "" for "cap" deletes any cap that was set.
            case "recipe", "crop", "animal", "cap" -> {
                if (pkt.value.isEmpty()) {
                    node.params.remove(pkt.keyA);
                } else {
                    node.params.put(pkt.keyA, pkt.value);
                }
            }
            // Only WORKER nodes take a worker. A null id unbinds it; a non-null id must be a mob
            // the sender owns that no node in the graph holds yet.
            case "worker" -> {
                if (node.type != NodeType.WORKER) {
                    return;
                }
                if (pkt.entityId == null) {
                    node.entityId = null;
                } else {
                    if (WorkOrdersNet.ownedWorker(sp, pkt.entityId) == null) {
                        return;
                    }
                    if (graph.workerNode(pkt.entityId) != null) {
                        return;
                    }
                    node.entityId = pkt.entityId;
                }
            }
            default -> {
                return;
            }
        }
        graph.touch();
    }
}
