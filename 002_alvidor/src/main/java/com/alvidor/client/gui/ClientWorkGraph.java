package com.alvidor.client.gui;

import com.alvidor.network.WorkGraphSyncPacket;
import com.alvidor.work.WorkGraph;

/**
 * Client-side holder for the server's job graph, replaced on each sync
 * packet.
 */
public final class ClientWorkGraph {
    private ClientWorkGraph() {}

    private static WorkGraph.Graph graph = WorkGraph.clientGraph();

    public static WorkGraph.Graph get() {
        return graph;
    }

    public static void accept(WorkGraphSyncPacket pkt) {
        // Each sync swaps in a whole new graph built from the snapshot. Callers that kept an
        // earlier get() result still hold the old one.
        graph = WorkGraph.fromSnapshot(pkt.nodes, pkt.links, pkt.version);
    }
}
