package com.alvidor.work;

import com.alvidor.entity.ai.StationKind;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

/**
 * The compiled, ordered list of tasks one worker executes. Produced by
 * {@link WorkPlanner}; cached by {@link WorkRuntime} per graph and version.
 */
public final class WorkPlan {

    /** An item and/or a container position. */
    public record ItemSpec(@Nullable String itemId, @Nullable BlockPos container) {}

    /**
     * An ordered list of options and the {@link WorkNode.SelectMode} for
     * choosing among them. No options means the default.
     */
    public record ItemChoice(java.util.List<ItemSpec> options, WorkNode.SelectMode mode) {
        /**
         * Shared empty choice. isDefault() tests only for empty options, so any empty choice
         * counts as default whatever its mode.
         */
        public static final ItemChoice DEFAULT = new ItemChoice(java.util.List.of(), WorkNode.SelectMode.FIRST);
        public boolean isDefault() { return options.isEmpty(); }
    }

    /**
     * @param handOff         the output is linked on into another station's
     *                        input, directly or through a SELECT
     */
    public record WorkTask(
            int nodeId,
            StationKind kind,
            @Nullable BlockPos pos,
            @Nullable StationKind target,
            Map<String, ItemChoice> inputs,
            ItemChoice output,
            Map<String, String> params,
            boolean handOff
    ) {
        public WorkTask(int nodeId, StationKind kind, @Nullable BlockPos pos, @Nullable StationKind target,
                        Map<String, ItemChoice> inputs, ItemChoice output, Map<String, String> params) {
            // A task built this way never hands off its output.
            this(nodeId, kind, pos, target, inputs, output, params, false);
        }

        public ItemChoice input(String port) {
            // The planner leaves ports without sources out of the map, so a missing key is the
            // normal case and reads as DEFAULT.
            return inputs.getOrDefault(port, ItemChoice.DEFAULT);
        }

        /** Returns a copy with one input's choice replaced. */
        public WorkTask withInput(String port, ItemChoice c) {
            Map<String, ItemChoice> m = new HashMap<>(inputs);
            m.put(port, c);
            // The copy cannot be modified and this task is left unchanged. Map.copyOf rejects null
            // keys and values.
            return new WorkTask(nodeId, kind, pos, target, Map.copyOf(m), output, params, handOff);
        }

        @Nullable
        public String param(String name) {
            String v = params.get(name);
            // An empty parameter value counts the same as an absent one.
            return (v == null || v.isEmpty()) ? null : v;
        }
    }

    public final int version;

    public final java.util.List<WorkTask> tasks;

    /** How siblings are chosen ({@link WorkNode.SelectMode}). */
    public final WorkNode.SelectMode mode;

    /** Round-robin cursor over {@link #tasks}. */
    public int roundRobin = 0;

    public WorkPlan(int version, java.util.List<WorkTask> tasks, WorkNode.SelectMode mode) {
        this.version = version;
        this.tasks = tasks;
        this.mode = mode;
    }

    /**
     * Shared plan with version 0. It is what compile returns for a null graph, whose version the
     * runtime also takes as 0.
     */
    public static final WorkPlan EMPTY = new WorkPlan(0, java.util.List.of(), WorkNode.SelectMode.FIRST);

    public static WorkPlan empty(int version) {
        // A non-zero version is kept even for an empty plan, so the runtime cache sees a matching
        // version and does not recompile on every call.
        return version == 0 ? EMPTY : new WorkPlan(version, java.util.List.of(), WorkNode.SelectMode.FIRST);
    }

    public boolean isEmpty() { return tasks.isEmpty(); }
}
