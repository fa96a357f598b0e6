package com.alvidor.work;

import com.alvidor.entity.ai.StationKind;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/** Ports and PARAMETERS of a STATION node by its kind: the shared entering "work" port,
 *  the entering material inputs (see {@link #inputs()}) and the outputs.
 */
public final class StationSpec {

    /** Prefix of the i18n keys of the port/parameter names. */
    private static final String L = "alvidor.gui.workorders.port.";

    /** How the executor obtains the work from the input: by ITEM + place, or by PLACE alone. */
    public enum Reads { ITEM_AND_PLACE, PLACE_ONLY }

    /** Entering port of the STATION node, the translation key of its default hint, and how it is read
     *  (if not given — {@link Reads#ITEM_AND_PLACE}). */
    public record Input(Port port, String defaultHintKey, Reads reads) {
        /**
         * The two-argument form defaults to ITEM_AND_PLACE.
         */
        public Input(Port port, String defaultHintKey) { this(port, defaultHintKey, Reads.ITEM_AND_PLACE); }
    }

    /** Parameter of a station; {@code kind} — the kind of value chosen for it. */
    public record Param(String name, String labelKey, Kind kind) {
        /** Sources for the parameter value: recipe result, crop, animal, or an integer count. */
        public enum Kind { RECIPE_RESULT, CROP, ANIMAL, COUNT }
    }

    /** Does the station HOLD its result in a slot (furnace, machine). */
    public static boolean holdsOutput(StationKind kind) {
        // Only FURNACE and MACHINE hold their output. Every other kind, UNKNOWN included, gives
        // false.
        return kind == StationKind.FURNACE
            || kind == StationKind.MACHINE;
    }

    /** How the executor obtains the work through this input port; null — the input is not found. */
    @Nullable
    public Reads readsOf(String port) {
        // First match wins. WORK_IN is not among the inputs, so "work" gives null, as does an
        // output name.
        for (Input i : inputs) if (i.port().name().equals(port)) return i.reads();
        return null;
    }

    private final StationKind kind;
    private final List<Input> inputs;
    private final List<Port> outputs;
    private final List<Param> params;

    private StationSpec(StationKind kind, List<Input> inputs, List<Port> outputs, List<Param> params) {
        // The lists are stored as given. of() passes List.of, so inputs(), outputs() and params()
        // return unmodifiable lists.
        this.kind = kind; this.inputs = inputs; this.outputs = outputs; this.params = params;
    }

    public StationKind kind() { return kind; }
    public List<Input> inputs() { return inputs; }
    public List<Port> outputs() { return outputs; }
    public List<Param> params() { return params; }

    /** All ports of the STATION node: the shared entering "work", entering materials, outputs. */
    public List<Port> ports() {
        // This builds a fresh mutable list on each call, in a fixed order: "work", then the inputs
        // as declared, then the outputs. For FURNACE the order is work, input, fuel, output.
        List<Port> all = new ArrayList<>();
        all.add(WORK_IN);
        for (Input i : inputs) all.add(i.port());
        all.addAll(outputs);
        return all;
    }

    /** The entering WORK port shared by every station. */
    public static final Port WORK_IN = Port.inMulti("work", PortType.WORK, L + "work");

    /** Factory: the ports and parameters of the STATION node by its kind. */
    public static StationSpec of(StationKind kind) {
        // The switch has no default. Adding a StationKind will not compile until a case is written
        // for it.
        return switch (kind) {
            // Smelting: input + fuel in, result out `output`.
            case FURNACE -> new StationSpec(kind,
                List.of(new Input(Port.in("input", PortType.ITEM, L + "smelt_input"), L + "def.smeltable"),
                        new Input(Port.in("fuel", PortType.ITEM, L + "fuel"), L + "def.coal")),
                List.of(Port.out("output", PortType.ITEM, L + "output")),
                List.of());
            // The ingredients port is multi and read by place only, so several places may feed one
            // bench. What is taken follows the recipe parameter's default hint.
            case BENCH -> new StationSpec(kind,
                List.of(new Input(Port.inMulti("ingredients", PortType.ITEM, L + "ingredients"), L + "def.by_recipe", Reads.PLACE_ONLY)),
                List.of(Port.out("output", PortType.ITEM, L + "output")),
                List.of(new Param("recipe", L + "param.recipe", Param.Kind.RECIPE_RESULT)));
            // Machine: takes nothing, only gives its output.
            case MACHINE -> new StationSpec(kind,
                List.of(), List.of(Port.out("output", PortType.ITEM, L + "output")), List.of());
            // Farm: seed + fertilizer in, harvest out.
            case FARM_PLOT -> new StationSpec(kind,
                List.of(new Input(Port.in("seed", PortType.ITEM, L + "seed"), L + "def.any_seed"),
                        new Input(Port.in("fertilizer", PortType.ITEM, L + "fertilizer"), L + "def.bonemeal")),
                List.of(Port.out("harvest", PortType.ITEM, L + "harvest")),
                List.of(new Param("crop", L + "param.crop", Param.Kind.CROP)));
            // The breeding pen has two parameters: the animal, and "cap", an integer COUNT.
            case BREEDING_PEN -> new StationSpec(kind,
                List.of(new Input(Port.in("feed", PortType.ITEM, L + "feed"), L + "def.by_animal")),
                List.of(Port.out("product", PortType.ITEM, L + "product")),
                List.of(new Param("animal", L + "param.animal", Param.Kind.ANIMAL),
                        new Param("cap", L + "param.cap", Param.Kind.COUNT)));
            // HAUL — one entering item-port = what to carry; the out "output" is where to carry it.
            case HAUL -> new StationSpec(kind,
                List.of(new Input(Port.in("item", PortType.ITEM, L + "haul_item"), L + "def.any_item")),
                List.of(Port.out("output", PortType.ITEM, L + "haul_to")),
                List.of());
            // SORT — one entering port "from" = which storages are sorted; read by place only.
            case SORT -> new StationSpec(kind,
                List.of(new Input(Port.in("from", PortType.ITEM, L + "sort_from"), L + "def.all_storages", Reads.PLACE_ONLY)),
                List.of(),
                List.of());
            // TIDY — no entering ports; the out "output" is where the gathered items go.
            case TIDY -> new StationSpec(kind,
                List.of(),
                List.of(Port.out("output", PortType.ITEM, L + "tidy_to")),
                List.of());
            // Unknown — no ports.
            case UNKNOWN -> new StationSpec(kind, List.of(), List.of(), List.of());
        };
    }
}
