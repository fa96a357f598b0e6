package com.alvidor.work;

import com.alvidor.entity.ai.StationKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Спецификация станка для мастерской работ: входы, выходы и настройки каждого вида станка.
 */
public final class StationSpec {

    /**
     * Every port label and hint key below starts with this prefix.
     */
    private static final String L = "alvidor.gui.workorders.port.";

    private final StationKind kind;
    private final List<Input> inputs;
    private final List<Port> outputs;
    private final List<Param> params;

    /**
     * The lists are stored as passed; of() always passes List.of lists, so they cannot be
     * modified.
     */
    private StationSpec(StationKind kind, List<Input> inputs, List<Port> outputs, List<Param> params) {
        this.kind = kind;
        this.inputs = inputs;
        this.outputs = outputs;
        this.params = params;
    }

    public StationKind kind() { return kind; }
    /** Материальные входы станка. */
    public List<Input> inputs() { return inputs; }
    public List<Port> outputs() { return outputs; }
    /** Настройки этого станка (рецепт, культура, вид животного…). */
    public List<Param> params() { return params; }

    /** How the executor obtains the work from the input: by ITEM + place, or by PLACE alone. */
    public enum Reads { ITEM_AND_PLACE, PLACE_ONLY }

    /**
     * Вход станка.
     *
     * @param defaultHintKey ключ подсказки о том, что обычно кладут в этот вход
     */
    public record Input(Port port, String defaultHintKey, Reads reads) {
        /**
         * The short form reads both item and place. BENCH, MACHINE, GENERATOR, SORT and REPAIR
         * pass PLACE_ONLY explicitly.
         */
        public Input(Port port, String defaultHintKey) { this(port, defaultHintKey, Reads.ITEM_AND_PLACE); }
    }

    /** Станки, которые держат результат у себя: печь и машина. */
    public static boolean holdsOutput(StationKind k) { return k == StationKind.FURNACE || k == StationKind.MACHINE; }

    /** Как читается входной порт; {@code null}, если такого входа у станка нет. */
    @Nullable
    public Reads readsOf(String port) {
        // The first input with that port name wins. Output ports are not searched, so an output
        // name gives null.
        for (Input i : inputs) if (i.port().name().equals(port)) return i.reads();
        return null;
    }

    /** Настройка станка. */
    public record Param(String name, String labelKey, Param.Kind kind, List<String> options) {
        /**
         * The options stay empty for every kind except CHOICE.
         */
        public Param(String name, String labelKey, Kind kind) { this(name, labelKey, kind, List.of()); }
        /** Ключ перевода варианта: {@code labelKey.option}. */
        public String optionKey(String option) { return labelKey + "." + option; }

        public enum Kind {
            /** Результат рецепта, который исполняет станок. */
            RECIPE_RESULT,
            /** Культура на грядке. */
            CROP,
            /** Животное в загоне. */
            ANIMAL,
            /** Число. */
            COUNT,
            /** Выбор из вариантов {@code options}. */
            CHOICE
        }
    }

    /** Общий рабочий вход каждого станка. */
    public static final Port WORK_IN = Port.inMulti("work", PortType.WORK, L + "work");

    /** Ключи параметров дневной квоты: сама квота, сколько сделано и за какой день. */
    public static final String QUOTA = "quota";
    /**
     * QUOTA_MADE counts only for the day stored under QUOTA_DAY. An older day reads as zero made.
     */
    public static final String QUOTA_MADE = "quota_made";
    public static final String QUOTA_DAY = "quota_day";

    /** День = 24000 тактов. */
    public static long day(long dayTime) { return Math.floorDiv(dayTime, 24000L); }

    /** Сделано сегодня; 0, если записан другой день или значения не читаются. */
    public static int madeToday(Map<String, String> params, long today) {
        try {
            // A missing day reads as -1. Even if that matched today, the missing count reads as 0,
            // so the result is still 0.
            if (Long.parseLong(params.getOrDefault(QUOTA_DAY, "-1")) != today) return 0;
            return Integer.parseInt(params.getOrDefault(QUOTA_MADE, "0"));
        } catch (NumberFormatException ce) { return 0; }
    }

    /** Дневная квота; 0, если она не задана или не число. */
    public static int quota(Map<String, String> params) {
        // A missing quota parses from the empty string and fails, giving 0. A negative number is
        // returned as is.
        try { return Integer.parseInt(params.getOrDefault(QUOTA, "")); }
        catch (NumberFormatException ce) { return 0; }
    }

    public static StationSpec of(StationKind kind) {
        // Switching on a null kind throws NullPointerException.
        switch (kind) {
            case FURNACE: return new StationSpec(kind,
                    List.of(new Input(Port.in("input", PortType.ITEM, L + "smelt_input"), L + "def.smeltable"),
                            new Input(Port.in("fuel", PortType.ITEM, L + "fuel"), L + "def.coal")),
                    List.of(Port.out("output", PortType.ITEM, L + "output")),
                    List.of());
            case BENCH: return new StationSpec(kind,
                    List.of(new Input(Port.inMulti("ingredients", PortType.ITEM, L + "ingredients"), L + "def.by_recipe",
                            Reads.PLACE_ONLY)),
                    List.of(Port.out("output", PortType.ITEM, L + "output")),
                    List.of(new Param("recipe", L + "param.recipe", Param.Kind.RECIPE_RESULT)));
            // The quota parameter's name equals QUOTA, so quota() and madeToday() read this
            // machine's settings.
            case MACHINE: return new StationSpec(kind,
                    List.of(new Input(Port.inMulti("ingredients", PortType.ITEM, L + "ingredients"), L + "def.by_recipe",
                            Reads.PLACE_ONLY)),
                    List.of(Port.out("output", PortType.ITEM, L + "output")),
                    List.of(new Param("recipe", L + "param.product", Param.Kind.RECIPE_RESULT),
                            new Param(QUOTA, L + "param.quota", Param.Kind.COUNT)));
            // A generator only consumes, so it has no output ports and no parameters.
            case GENERATOR: return new StationSpec(kind,
                    List.of(new Input(Port.in("fuel", PortType.ITEM, L + "fuel"), L + "def.fuel_barrels", Reads.PLACE_ONLY)),
                    List.of(), List.of());
            case FARM_PLOT: return new StationSpec(kind,
                    List.of(new Input(Port.in("seed", PortType.ITEM, L + "seed"), L + "def.any_seed"),
                            new Input(Port.in("fertilizer", PortType.ITEM, L + "fertilizer"), L + "def.bonemeal")),
                    List.of(Port.out("harvest", PortType.ITEM, L + "harvest")),
                    List.of(new Param("crop", L + "param.crop", Param.Kind.CROP)));
            case BREEDING_PEN: return new StationSpec(kind,
                    List.of(new Input(Port.in("feed", PortType.ITEM, L + "feed"), L + "def.by_animal")),
                    List.of(Port.out("product", PortType.ITEM, L + "product")),
                    List.of(new Param("animal", L + "param.animal", Param.Kind.ANIMAL),
                            new Param("cap", L + "param.cap", Param.Kind.COUNT)));
            case HAUL: return new StationSpec(kind,
                    List.of(new Input(Port.in("item", PortType.ITEM, L + "haul_item"), L + "def.any_item")),
                    List.of(Port.out("output", PortType.ITEM, L + "haul_to")),
                    List.of());
            case SORT: return new StationSpec(kind,
                    List.of(new Input(Port.in("from", PortType.ITEM, L + "sort_from"), L + "def.all_storages", Reads.PLACE_ONLY)),
                    List.of(),
                    List.of());
            case REPAIR: return new StationSpec(kind,
                    List.of(new Input(Port.in("from", PortType.ITEM, L + "repair_from"), L + "def.all_storages", Reads.PLACE_ONLY)),
                    List.of(),
                    List.of());
            // Tidying has no material input. ports() still adds WORK_IN, so the station is never
            // portless.
            case TIDY: return new StationSpec(kind,
                    List.of(),
                    List.of(Port.out("output", PortType.ITEM, L + "tidy_to")),
                    List.of());
            case UNKNOWN: return new StationSpec(kind, List.of(), List.of(), List.of());
        }
        // Kinds not listed in the switch get the same empty spec as UNKNOWN.
        return new StationSpec(kind, List.of(), List.of(), List.of());
    }

    /** Все порты: WORK, входы и выходы. */
    public List<Port> ports() {
        // The order is fixed: WORK_IN first, then inputs, then outputs. A new list is built on
        // every call.
        List<Port> all = new ArrayList<>();
        all.add(WORK_IN);
        for (Input in : inputs) all.add(in.port());
        all.addAll(outputs);
        return all;
    }
}
