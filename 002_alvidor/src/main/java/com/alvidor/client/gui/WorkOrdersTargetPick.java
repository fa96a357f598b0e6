/*
 * Shared static state for a pending in-world pick: the start methods set a node id and the
 * target-kind flags, cancel resets them, and active checks only the id.
 */
package com.alvidor.client.gui;

/**
 * 工作图节点在世界中点选目标的客户端待决状态：记录待写的节点 id 以及点选的目标类型
 * （动物 / 储物容器 / 工站）。[WorkPickHud] 据此显示点选提示。
 */
public final class WorkOrdersTargetPick {

    /** 待写的图节点 id；`< 0` = 未在点选。 */
    public static int graphNodeId = -1;

    /** 是否点选储物容器。 */
    public static boolean pickingStorage = false;

    /** 是否点选动物；与 [pickingStorage] 互斥，两者皆否时点选工站。 */
    public static boolean pickingAnimal = false;

    /**
     * Clears pickingStorage so the two flags never both hold.
     */
    public static void startAnimal(int nodeId) { graphNodeId = nodeId; pickingStorage = false; pickingAnimal = true; }

    /** 是否处于点选模式。 */
    public static boolean active() { return graphNodeId >= 0; }

    public static void startGraph(int nodeId, boolean storage) { graphNodeId = nodeId; pickingStorage = storage; pickingAnimal = false; }
    /**
     * Restores all three fields to their initial values.
     */
    public static void cancel() { graphNodeId = -1; pickingStorage = false; pickingAnimal = false; }

    private WorkOrdersTargetPick() {}
}
