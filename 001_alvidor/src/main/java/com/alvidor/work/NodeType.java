package com.alvidor.work;

import java.util.ArrayList;
import java.util.List;

/** Node types. Ports are derived from the node type; STATION provides no static ports,
 *  SELECT builds its ports from the node's input/output counts. */
public enum NodeType {
    /** WORKER: who works. Out "work". */
    WORKER,
    /** STATION: statically it gives no ports. */
    STATION,
    /** ITEM: item. in "from" (where), out "item" (what). */
    ITEM,
    /** SELECT: a selector; the number of inputs/outputs and their port type are set on the node. */
    SELECT,
    /** STORAGE: a storage. in "store" (multi), out "take". */
    STORAGE;

    /** Ports derived from the node type. */
    public static List<Port> staticPorts(WorkNode n) {
        final String L = "alvidor.gui.workorders.port.";
        return switch (n.type) {
            // WORKER has only an output. Its work reaches a station through StationSpec.WORK_IN.
            case WORKER -> List.of(Port.out("work", PortType.WORK, L + "work"));
            case ITEM -> List.of(
                Port.in("from", PortType.ITEM, L + "from"),
                Port.out("item", PortType.ITEM, L + "item"));
            case STORAGE -> List.of(
                Port.inMulti("store", PortType.ITEM, L + "store"),
                Port.out("take", PortType.ITEM, L + "take"));
            case SELECT -> {
                List<Port> ps = new ArrayList<>();
                // SELECT ports are in0..in(n-1), then out0..out(m-1), all of the node's portType.
                // For example, inputCount=2 and outputCount=1 give in0, in1, out0. A count of 0
                // gives no ports in that direction.
                for (int i = 0; i < n.inputCount; i++) ps.add(Port.in("in" + i, n.portType, L + "choice"));
                for (int i = 0; i < n.outputCount; i++) ps.add(Port.out("out" + i, n.portType, L + "choice"));
                yield ps;
            }
            /* STATION: no static ports. */
            case STATION -> List.of();
        };
    }
}
