package com.alvidor.block.power;

import java.util.List;

/**
 * The power placeables: each type names its kind, mount, model and variant parts, its
 * multiblock cells and its electrical ratings. The ordinal travels in {@code PowerInfoPacket},
 * so new types go at the end.
 */
public enum PowerType {

    /**
     * Columns: id, kind, mount, model, shown optional parts, cells, lit cell, light level, power
     * (output for makers, negative draw for lights) and battery capacity.
     */
    GENERATOR("generator", Kind.GENERATOR, Mount.FLOOR, Model.GENERATOR_SMALL, List.of(),
            GeneratorSmallGeometry.CELLS, 0, 0, 30, 0),
    GENERATOR_2("generator_2", Kind.GENERATOR, Mount.FLOOR, Model.GENERATOR, List.of("tier3", "tier4"),
            GeneratorGeometry.CELLS, 0, 0, 60, 0),
    WIND_GENERATOR_SMALL("wind_generator_small", Kind.WIND, Mount.FLOOR, Model.WIND_SMALL, List.of(),
            column(3), 0, 0, 10, 0),
    WIND_GENERATOR("wind_generator", Kind.WIND, Mount.FLOOR, Model.WIND,
            List.of("nacelle", "rotor", "blades3s", "blade30", "blade31", "blade32"),
            column(8), 0, 0, 25, 0),
    WIND_GENERATOR_2("wind_generator_2", Kind.WIND, Mount.FLOOR, Model.WIND,
            List.of("nacelle", "rotor", "blades5s", "blade50", "blade51", "blade52", "blade53", "blade54"),
            column(8), 0, 0, 40, 0),
    /**
     * A ruin: zero power, so it never turns and the screen reads it as broken.
     */
    WIND_GENERATOR_BROKEN("wind_generator_broken", Kind.WIND, Mount.FLOOR, Model.WIND,
            List.of("broken", "fallen_blade"), column(8), 0, 0, 0, 0),
    /**
     * For a battery, power is the most it takes in or gives out per second.
     */
    BATTERY_BANK("battery_bank", Kind.BATTERY, Mount.FLOOR, Model.BATTERY, List.of(),
            BatteryBankGeometry.CELLS, 0, 0, 20, 600),
    /**
     * The lamp sits in the top cell, so the frame cell glows and the master stays dark.
     */
    LIGHT_POST("light_post", Kind.LIGHT, Mount.FLOOR, Model.LIGHT_POST, List.of("head1", "lamp_glass1"),
            LightPostGeometry.CELLS, 2, 15, -1, 0),
    LIGHT_POST_2("light_post_2", Kind.LIGHT, Mount.FLOOR, Model.LIGHT_POST, List.of("head2", "lamp_glass2"),
            LightPostGeometry.CELLS, 2, 15, -2, 0),
    LIGHT_POST_3("light_post_3", Kind.LIGHT, Mount.FLOOR, Model.LIGHT_POST, List.of("head3", "lamp_glass3"),
            LightPostGeometry.CELLS, 2, 15, -2, 0),
    SPOTLIGHT("spotlight", Kind.LIGHT, Mount.WALL, Model.SPOTLIGHT, List.of(),
            column(1), 0, 13, -2, 0),
    SEARCHLIGHT("searchlight", Kind.LIGHT, Mount.CEILING, Model.SEARCHLIGHT, List.of(),
            column(1), 0, 15, -4, 0),
    FLUORESCENT_LIGHT("fluorescent_light", Kind.LIGHT, Mount.WALL, Model.FLUORESCENT, List.of(),
            FluorescentLightGeometry.CELLS, 0, 12, -1, 0);

    /** What the machine does on the grid. */
    public enum Kind { GENERATOR, WIND, BATTERY, LIGHT }

    /** What the block hangs on: the floor, a wall side, or the underside of a block. */
    public enum Mount { FLOOR, WALL, CEILING }

    /** Which renderer rig draws the type. */
    public enum Model { GENERATOR_SMALL, GENERATOR, BATTERY, WIND, WIND_SMALL, LIGHT_POST, SPOTLIGHT, SEARCHLIGHT, FLUORESCENT }

    /** Wind below this share of full wind turns no blades. */
    private static final float CUT_IN = 0.2f;
    /** The small rotor starts in lighter wind. */
    private static final float CUT_IN_SMALL = 0.1f;
    /** Wind at which a turbine gives its full power. */
    private static final float RATED_WIND = 0.8f;

    public final String id;
    public final Kind kind;
    public final Mount mount;
    public final Model model;
    /** The optional rig parts this type shows. */
    public final List<String> show;
    /** Local {dx, dy, dz} cells in facing-south space; [0] is the master. */
    public final int[][] cells;
    /** Index of the frame cell that glows while powered; 0 = the master glows itself. */
    public final int litCell;
    public final int light;
    public final int power;
    public final int capacity;

    PowerType(String id, Kind kind, Mount mount, Model model, List<String> show, int[][] cells,
              int litCell, int light, int power, int capacity) {
        this.id = id; this.kind = kind; this.mount = mount; this.model = model; this.show = show;
        this.cells = cells; this.litCell = litCell; this.light = light; this.power = power;
        this.capacity = capacity;
    }

    /** A straight column of {@code n} cells, the master at the bottom. */
    private static int[][] column(int n) {
        int[][] c = new int[n][];
        for (int i = 0; i < n; i++) c[i] = new int[]{0, i, 0};
        return c;
    }

    /**
     * Share of full power a turbine gives in the given wind (0 when calm or not a turbine). For
     * example, wind 0.5 on the big rotor gives (0.5 - 0.2) / (0.8 - 0.2) = 0.5.
     */
    public float windFactor(float wind) {
        if (kind != Kind.WIND || power <= 0) return 0f;
        float cutIn = this == WIND_GENERATOR_SMALL ? CUT_IN_SMALL : CUT_IN;
        if (wind <= cutIn) return 0f;
        return Math.min(1f, (wind - cutIn) / (RATED_WIND - cutIn));
    }
}
