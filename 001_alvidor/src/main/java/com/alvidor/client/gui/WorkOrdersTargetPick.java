package com.alvidor.client.gui;

/** Client-only "pick the target in the world" state for a work-graph node:
 *  a station block, a storage block, or an animal. */
public final class WorkOrdersTargetPick {
    /** Node id waiting for a world pick, or {@code -1} when not active. */
    public static int graphNodeId = -1;
    /** True while the active pick is for storage (chests/barrels/containers) instead of a station. */
    public static boolean pickingStorage = false;
    /** True while the active pick is for an animal instead of a block. */
    public static boolean pickingAnimal = false;

    private WorkOrdersTargetPick() {}

    /** Starts an animal (entity) pick for the given node. */
    public static void startAnimal(int nodeId) {
        // Each start writes all three fields, so a new pick fully replaces a pending one of any
        // kind.
        graphNodeId = nodeId;
        pickingStorage = false;
        pickingAnimal = true;
    }

    /** True while a world pick is in progress. */
    public static boolean active() {
        // Being active depends only on the node id, so a pick for a negative id never counts as
        // active.
        return graphNodeId >= 0;
    }

    /** Starts a block pick for the given node; {@code storage} picks storage instead of a station. */
    public static void startGraph(int nodeId, boolean storage) {
        graphNodeId = nodeId;
        pickingStorage = storage;
        pickingAnimal = false;
    }

    /** Cancels every pending pick. */
    public static void cancel() {
        // The kind flags are reset too, so a later check cannot see the previous pick's kind.
        graphNodeId = -1;
        pickingStorage = false;
        pickingAnimal = false;
    }
}
