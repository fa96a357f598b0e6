package com.alvidor.client.gui;

import com.alvidor.network.WorkGraphSyncPacket;
import com.alvidor.work.WorkGraph;

/** Client-side cache of the server's work graph, replaced by each sync packet.
 * Starts as {@link WorkGraph#clientGraph()}. */
public final class ClientWorkGraph {
    private ClientWorkGraph() {}

    private static WorkGraph.Graph graph = WorkGraph.clientGraph();

    public static WorkGraph.Graph get() { return graph; }

    public static void accept(WorkGraphSyncPacket pkt) {
        // Replaces the graph outright from the packet's nodes, links and version; nothing from the
        // previous graph is merged in.
        graph = WorkGraph.fromSnapshot(pkt.nodes, pkt.links, pkt.version);
    }
}
