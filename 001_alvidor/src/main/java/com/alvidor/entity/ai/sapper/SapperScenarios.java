/*
 * Defines the named reference layouts for the sapper planner. Each layout is stored with a display
 * title and the outcome it should produce: a plain walk, a plan that breaks or places blocks, or
 * no plan at all. The static block registers every layout through add. get and all are the only
 * public ways to read them, and fill builds the repeated rows that most layers share.
 */
package com.alvidor.entity.ai.sapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reference layouts for the sapper planner, each with the expected outcome.
 * <p>
 * A layout is a list of layers, bottom-up; each layer is a list of rows:
 * <ul>
 *   <li>{@code #} — solid ground, {@code X} — unbreakable</li>
 *   <li>{@code d} — dirt</li>
 *   <li>{@code .} — air</li>
 *   <li>{@code S} — start mark, {@code T} — target mark</li>
 * </ul>
 */
public final class SapperScenarios {
    /**
     * WORK matches a plan whose needsWork is true, WALK one whose needsWork is false, and
     * UNREACHABLE a null result from plan().
     */
    public enum Expect { WALK, WORK, UNREACHABLE }

    /**
     * layers is indexed as layer, then row, then column. Arrays such as air7 and chasmFloor are
     * passed as more than one layer, so a change to one of those layers also changes the others.
     */
    public record Scenario(String name, String title, Expect expect, String[][] layers) {
    }

    /**
     * Insertion order is kept, so all() lists scenarios in the order the static block adds them.
     */
    private static final Map<String, Scenario> ALL = new LinkedHashMap<>();

    static {
        // ---- walk-only: the planner must not dig for nothing ----
        add("field", "Открытое поле", Expect.WALK,
                fill(5, "#########"),
                new String[]{".........", ".S.......", ".........", ".......T.", "........."},
                fill(5, "........."),
                fill(5, "........."));

        // Every wall cell is X, so the only route is the winding corridor. The fourth layer is a
        // full X roof, which rules out climbing or pillaring over the walls.
        String[] mazeWalls = {
                "XXXXXXXXX",
                "X...X...X",
                "XXX.X.X.X",
                "X...X.X.X",
                "X.XXX.X.X",
                "X.....X.X",
                "XXXXXXXXX"};
        // The clone keeps the row writes below from changing mazeWalls, which is reused as the
        // head layer. The strings are immutable, so a shallow copy is enough.
        String[] mazeFeet = mazeWalls.clone();
        mazeFeet[1] = "XS..X...X";
        mazeFeet[5] = "X.....XTX";
        add("maze", "Лабиринт из неломаемого", Expect.WALK,
                fill(7, "#########"), mazeFeet, mazeWalls, fill(7, "XXXXXXXXX"));

        add("detour", "Стенка из земли с коротким обходом", Expect.WALK,
                fill(5, "#######"),
                new String[]{".......", ".......", ".S.d.T.", ".......", "......."},
                new String[]{".......", ".......", "...d...", ".......", "......."},
                fill(5, "......."));

        // ---- long earth wall, the way around is far ----
        String[] wall = new String[21];
        // Rows 0 to 19 carry a dirt cell at column 5, and row 20 is fully open. The only gap is
        // therefore 19 rows away from the start row, which makes breaking through cheaper than
        // walking around.
        for (int z = 0; z < 21; z++) {
            wall[z] = z == 20 ? "..........." : ".....d.....";
        }
        String[] wallFeet = wall.clone();
        wallFeet[1] = ".S...d...T.";
        add("thinwall", "Длинная земляная стена, обход далеко", Expect.WORK,
                fill(21, "###########"), wallFeet, wall, fill(21, "..........."));

        // ---- target dug into a burrow under a roof ----
        String[] headDug = fill(5, "ddddddd");
        // This opens the cell above the target, leaving the target a two-high hole under the dirt
        // roof.
        headDug[2] = "dddd.dd";
        add("dugin", "Игрок закопался в нору под крышей", Expect.WORK,
                fill(5, "#######"),
                fill(5, "ddddddd"),
                new String[]{"ddddddd", "ddddddd", "ddddTdd", "ddddddd", "ddddddd"},
                headDug,
                fill(5, "ddddddd"),
                new String[]{".......", ".S.....", ".......", ".......", "......."},
                fill(5, "......."),
                fill(5, "......."));

        // ---- target on a 3-block pillar ----
        add("pillar", "Игрок на столбе в 3 блока", Expect.WORK,
                fill(5, "#######"),
                new String[]{".......", ".......", ".S.X...", ".......", "......."},
                new String[]{".......", ".......", "...X...", ".......", "......."},
                new String[]{".......", ".......", "...X...", ".......", "......."},
                new String[]{".......", ".......", "...T...", ".......", "......."},
                fill(5, "......."),
                fill(5, "......."));

        // ---- target on a slab above the mob ----
        String[] air7 = fill(7, ".......");
        // The start sits under the centre of the 3×3 unbreakable slab. The target stands on top of
        // the slab, so it can only be reached by climbing around the slab's edge.
        add("platform", "Цель на плите над головой моба", Expect.WORK,
                fill(7, "#######"),
                new String[]{".......", ".......", ".......", "...S...", ".......", ".......", "......."},
                air7, air7,
                new String[]{".......", ".......", "..XXX..", "..XXX..", "..XXX..", ".......", "......."},
                new String[]{".......", ".......", ".......", "...T...", ".......", ".......", "......."},
                air7, air7);

        // ---- target in a sealed cave below the mob ----
        add("cave", "Цель в закрытой пещере под мобом", Expect.WORK,
                fill(5, "#####"),
                new String[]{"#####", "#...#", "#.T.#", "#...#", "#####"},
                new String[]{"#####", "#...#", "#...#", "#...#", "#####"},
                fill(5, "ddddd"),
                fill(5, "ddddd"),
                new String[]{".....", ".....", ".S...", ".....", "....."},
                fill(5, "....."),
                fill(5, "....."));

        // ---- mob in a 1×1 pit, 3 deep ----
        add("pit", "Моб в яме 1×1 глубиной 3", Expect.WORK,
                fill(5, "#######"),
                new String[]{"ddddddd", "ddddddd", "dSddddd", "ddddddd", "ddddddd"},
                new String[]{"ddddddd", "ddddddd", "d.ddddd", "ddddddd", "ddddddd"},
                new String[]{"ddddddd", "ddddddd", "d.ddddd", "ddddddd", "ddddddd"},
                new String[]{".......", ".......", ".....T.", ".......", "......."},
                fill(5, "......."),
                fill(5, "......."));

        // ---- pit across the path with a way around the edge ----
        add("around", "Яма поперёк пути, есть обход по краю", Expect.WALK,
                new String[]{"XXXXXXX", "XXX.XXX", "XXX.XXX", "XXX.XXX", "XXXXXXX"},
                new String[]{"#######", "###.###", "###.###", "###.###", "#######"},
                new String[]{".......", ".......", ".S...T.", ".......", "......."},
                fill(5, "......."),
                fill(5, "......."));

        // ---- chasm with no way around ----
        String[] chasmFloor = fill(3, "###..###");
        // The gap is two columns wide and runs through all three rows. With no detour, the mob has
        // to bridge across it.
        add("chasm", "Пропасть без обхода", Expect.WORK,
                chasmFloor,
                chasmFloor,
                new String[]{"........", ".S....T.", "........"},
                fill(3, "........"),
                fill(3, "........"));

        // ---- 3-block ledge ----
        add("drop", "Уступ высотой 3", Expect.WALK,
                fill(3, "########"),
                new String[]{"####....", "####....", "####..T."},
                new String[]{"####....", "####....", "####...."},
                new String[]{"####....", "####....", "####...."},
                new String[]{"........", ".S......", "........"},
                fill(3, "........"),
                fill(3, "........"));

        // ---- bunker of unbreakable blocks ----
        add("bunker", "Бункер из неломаемого", Expect.UNREACHABLE,
                fill(5, "XXXXXXX"),
                new String[]{".......", "..XXX..", ".SXTX..", "..XXX..", "......."},
                new String[]{".......", "..XXX..", "..X.X..", "..XXX..", "......."},
                new String[]{".......", "..XXX..", "..XXX..", "..XXX..", "......."},
                fill(5, "......."));

        // ---- target on top of a 16-high unbreakable column ----
        int h = 16;
        // The tower layout has 19 layers: ground, 15 column layers with the start beside the base,
        // the target layer, and two air layers. The target is 15 layers above the start. The goal
        // test accepts feet at most one below the target, so at least 14 pillar steps are needed,
        // which is more than MAX_PLACES of 12.
        String[][] tower = new String[h + 3][];
        tower[0] = fill(3, "#####");
        tower[1] = new String[]{".....", ".S.X.", "....."};
        for (int y = 2; y < h; y++) {
            tower[y] = new String[]{".....", "...X.", "....."};
        }
        tower[h] = new String[]{".....", "...T.", "....."};
        tower[h + 1] = fill(3, ".....");
        tower[h + 2] = fill(3, ".....");
        add("tower", "Цель выше потолка опор", Expect.UNREACHABLE, tower);

        // ---- corridor blocked by earth ----
        add("corridor", "Коридор перегорожен землёй", Expect.WORK,
                fill(3, "#######"),
                new String[]{"XXXXXXX", "XS.d.TX", "XXXXXXX"},
                new String[]{"XXXXXXX", "X..d..X", "XXXXXXX"},
                fill(3, "XXXXXXX"));
    }

    private SapperScenarios() {
    }

    /**
     * Returns null for an unknown name.
     */
    public static Scenario get(String name) {
        return ALL.get(name);
    }

    /**
     * Returns a fresh list each call, so changing it leaves the registry untouched. The Scenario
     * records and their arrays are shared, not copied.
     */
    public static List<Scenario> all() {
        return new ArrayList<>(ALL.values());
    }

    /**
     * A repeated name replaces the earlier entry but keeps its original position in the order.
     */
    private static void add(String name, String title, Expect expect, String[]... layers) {
        ALL.put(name, new Scenario(name, title, expect, layers));
    }

    /**
     * Each row is the same String instance. A rows value of 0 gives an empty array, and a negative
     * value throws NegativeArraySizeException.
     */
    static String[] fill(int rows, String row) {
        String[] out = new String[rows];
        Arrays.fill(out, row);
        return out;
    }
}
