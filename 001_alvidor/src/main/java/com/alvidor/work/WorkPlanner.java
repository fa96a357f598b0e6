package com.alvidor.work;

import com.alvidor.entity.ai.StationKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Compiles a {@link WorkGraph.Graph} into a worker's ordered {@link WorkPlan}:
 * walk from the WORKER's work port, through optional SELECTs, collecting the
 * STATION nodes. Only stations reached from the worker are included.
 *
 * <p>Each station gets resolved sources/destinations: the item/storage feeding
 * its input ports and its output destination, with SELECT choosing among
 * alternatives.
 */
public final class WorkPlanner {

    /**
     * Bounds every recursive walk through SELECT chains, so a loop of SELECTs still ends. Depths 0
     * to 8 are visited, which is nine levels.
     */
    private static final int MAX_DEPTH = 8;

    private WorkPlanner() {}

    public static WorkPlan compile(@Nullable WorkGraph.Graph g, @Nullable Level level, UUID workerId) {
        return compile(g, level, workerId, null);
    }

    /**
     * With {@code owner} on a server level, tasks whose position is not valid
     * for that owner are dropped from the plan.
     */
    public static WorkPlan compile(@Nullable WorkGraph.Graph g, @Nullable Level level, UUID workerId, @Nullable UUID owner) {
        if (g == null) return WorkPlan.EMPTY;
        if (g.isEmpty()) return WorkPlan.empty(g.version());
        WorkNode worker = g.workerNode(workerId);
        if (worker == null) return WorkPlan.empty(g.version());

        List<WorkPlan.WorkTask> tasks = new ArrayList<>();
        // A one-element array lets the recursion hand back the mode chosen at depth 0.
        WorkNode.SelectMode[] mode = {WorkNode.SelectMode.FIRST};
        // The walk starts only from the worker's "work" port.
        collectTasks(g, level, worker.id, "work", tasks, mode, 0);
        // Filtering happens after collection and only on a server level with an owner. The
        // client-side compile keeps every task.
        if (owner != null && level instanceof ServerLevel sl) {
            tasks.removeIf(t -> t.pos() != null && !(WorkGraph.validPos(sl, owner, t.pos())));
        }
        if (tasks.isEmpty()) return WorkPlan.empty(g.version());
        return new WorkPlan(g.version(), List.copyOf(tasks), mode[0]);
    }

    /**
     * Follows a work chain outward from a port, collecting the STATIONs it
     * reaches. SELECT nodes of {@link PortType#WORK} widen the search; the
     * first one's mode becomes the plan's mode.
     */
    private static void collectTasks(WorkGraph.Graph g, @Nullable Level level, int nodeId, String port,
                                     List<WorkPlan.WorkTask> out, WorkNode.SelectMode[] mode, int depth) {
        if (depth > MAX_DEPTH) return;
        for (WorkLink l : g.outgoing(nodeId, port)) {
            WorkNode target = g.node(l.toNode());
            if (target == null) continue;

            if (target.type == NodeType.STATION) {
                WorkPlan.WorkTask t = buildTask(g, level, target);
                // A station reached by several paths is added once, at the place where it was
                // first reached.
                if (t != null && out.stream().noneMatch(x -> x.nodeId() == t.nodeId())) out.add(t);
            } else if (target.type == NodeType.SELECT && target.portType == PortType.WORK) {
                // Only a SELECT linked directly to the worker sets the plan mode. If there are
                // several, the last one walked wins; nested SELECTs never change it.
                if (depth == 0) mode[0] = target.mode;
                // Branches are visited in order out0, out1 and so on, which fixes the order of
                // tasks in the plan.
                for (int i = 0; i < target.outputCount; i++) {
                    collectTasks(g, level, target.id, "out" + i, out, mode, depth + 1);
                }
            }
        }
    }

    @Nullable
    private static WorkPlan.WorkTask buildTask(WorkGraph.Graph g, @Nullable Level level, WorkNode station) {
        StationKind kind = station.stationKind(level);
        // If the world has named what is at the position and the node carries
        // no kind yet, record what was found.
        if (station.pos != null && station.targetKind == null && kind != StationKind.UNKNOWN) {
            // This writes into the graph's own node, so compiling changes the graph and the kind
            // found is kept when the graph is next saved.
            station.targetKind = kind;
        }
        StationSpec spec = StationSpec.of(kind);

        // What each input port comes from — a set of options, not a single
        // source. SELECT narrows between them.
        Map<String, WorkPlan.ItemChoice> inputs = new HashMap<>();
        for (StationSpec.Input in : spec.inputs()) {
            WorkPlan.ItemChoice c = resolveSource(g, station.id, in.port().name(), 0);
            // Default choices are left out; WorkTask.input supplies DEFAULT again for those ports.
            if (!c.isDefault()) inputs.put(in.port().name(), c);
        }

        WorkPlan.ItemChoice output = WorkPlan.ItemChoice.DEFAULT;
        boolean handOff = false;
        for (Port p : spec.outputs()) {
            WorkPlan.ItemChoice c = resolveSink(g, station.id, p.name(), 0);
            // Only the first output port that has a destination becomes the task's output. Every
            // port still counts towards handOff.
            if (!c.isDefault() && output.isDefault()) output = c;
            if (feedsStation(g, station.id, p.name(), 0)) handOff = true;
        }
        return new WorkPlan.WorkTask(station.id, kind, station.pos, station.targetKind,
                Map.copyOf(inputs), output, Map.copyOf(station.params), handOff);
    }

    /**
     * Whether a station's output leads into another station — directly or
     * through a SELECT.
     */
    private static boolean feedsStation(WorkGraph.Graph g, int nodeId, String port, int depth) {
        if (depth > MAX_DEPTH) return false;
        for (WorkLink l : g.outgoing(nodeId, port)) {
            WorkNode t = g.node(l.toNode());
            if (t == null) continue;
            if (t.type == NodeType.STATION) return true;
            // Any SELECT is followed here, whatever its port type, unlike in collectTasks.
            if (t.type == NodeType.SELECT) {
                // Any branch is enough.
                for (int i = 0; i < t.outputCount; i++) {
                    if (feedsStation(g, t.id, "out" + i, depth + 1)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Resolves an input port into an ordered option list. An ITEM, a STORAGE
     * and a STATION are each one option. A non-FIRST mode from a feeding
     * SELECT applies to the whole list.
     */
    private static WorkPlan.ItemChoice resolveSource(WorkGraph.Graph g, int nodeId, String port, int depth) {
        if (depth > MAX_DEPTH) return WorkPlan.ItemChoice.DEFAULT;
        List<WorkPlan.ItemSpec> options = new ArrayList<>();
        WorkNode.SelectMode mode = WorkNode.SelectMode.FIRST;

        // There can be several links into one port as well as into a SELECT.
        for (WorkLink l : g.incoming(nodeId, port)) {
            WorkNode src = g.node(l.fromNode());
            if (src == null) continue;
            WorkNode.SelectMode m = collectSources(g, src, options, depth);
            // Among several links, the last non-FIRST mode wins.
            if (m != WorkNode.SelectMode.FIRST) mode = m;
        }
        return options.isEmpty() ? WorkPlan.ItemChoice.DEFAULT
                : new WorkPlan.ItemChoice(List.copyOf(options), mode);
    }

    /**
     * Collects the options a node points at, returning its mode so the caller
     * can inherit it. Everything under a SELECT gathers into the same pool.
     */
    private static WorkNode.SelectMode collectSources(WorkGraph.Graph g, WorkNode node, List<WorkPlan.ItemSpec> out, int depth) {
        if (depth > MAX_DEPTH) return WorkNode.SelectMode.FIRST;
        switch (node.type) {
            case ITEM -> {
                // The item names what to fetch; the node linked to its "from"
                // port, if any, gives the container.
                WorkNode from = g.source(node.id, "from");
                // The container is the "from" node's position. It is null when nothing is linked
                // there or that node has no position.
                out.add(new WorkPlan.ItemSpec(node.itemId, from == null ? null : from.pos));
            }
            case STORAGE -> out.add(new WorkPlan.ItemSpec(null, node.pos));
            case STATION -> out.add(new WorkPlan.ItemSpec(null, node.pos)); // a previous station's result
            case SELECT -> {
                // Inputs are walked in order in0, in1 and so on. A nested SELECT's returned mode
                // is dropped, so only the outermost SELECT's mode reaches the caller.
                for (int i = 0; i < node.inputCount; i++) {
                    WorkNode s = g.source(node.id, "in" + i);
                    if (s != null) collectSources(g, s, out, depth + 1);
                }
                return node.mode;
            }
            default -> {}
        }
        return WorkNode.SelectMode.FIRST;
    }

    /**
     * Resolves an output port into an ordered destination list. SELECT fans out
     * to several destinations.
     */
    private static WorkPlan.ItemChoice resolveSink(WorkGraph.Graph g, int nodeId, String port, int depth) {
        if (depth > MAX_DEPTH) return WorkPlan.ItemChoice.DEFAULT;
        List<WorkPlan.ItemSpec> options = new ArrayList<>();
        WorkNode.SelectMode mode = WorkNode.SelectMode.FIRST;
        for (WorkLink l : g.outgoing(nodeId, port)) {
            WorkNode target = g.node(l.toNode());
            if (target == null) continue;
            switch (target.type) {
                case STORAGE -> options.add(new WorkPlan.ItemSpec(null, target.pos));
                case SELECT -> {
                    // The last SELECT seen sets the mode. Modes of nested SELECTs are lost,
                    // because only their options are kept.
                    mode = target.mode;
                    for (int i = 0; i < target.outputCount; i++) {
                        WorkPlan.ItemChoice sub = resolveSink(g, target.id, "out" + i, depth + 1);
                        options.addAll(sub.options());
                    }
                }
                // STATION targets add no destination here; feedsStation records them as handOff
                // instead.
                default -> {}
            }
        }
        return options.isEmpty() ? WorkPlan.ItemChoice.DEFAULT : new WorkPlan.ItemChoice(List.copyOf(options), mode);
    }
}
