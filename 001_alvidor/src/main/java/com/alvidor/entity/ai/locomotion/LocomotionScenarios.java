/*
 * Builds, when the class loads, an ordered registry of named test courses, each stored as layers
 * of character rows. Grid holds a char voxel array that starts filled with '.', and its helpers
 * raise ground columns from digit rows and place start and finish markers on the surface. add
 * turns a grid into strings with layers() and stores a Scenario under its name; get looks one up
 * and all lists them. One course is a maze carved by depth-first search with a fixed seed, so its
 * layout is the same on every run.
 */
package com.alvidor.entity.ai.locomotion;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Сценарии для локомоционного полигона.
 *
 * Сценарий — имя, заголовок, лимит времени в секундах и слои блоков
 * с отмеченными точками старта ('S') и финиша ('T'). Новый сценарий
 * добавляется строчкой add(...) в статическом блоке ниже.
 */
public final class LocomotionScenarios {

    /** Сценарий полигона: слои снизу вверх, в каждом слое строки по z. */
    public record Scenario(String name, String title, int seconds, String[][] layers) {
    }

    /**
     * LinkedHashMap keeps insertion order, so all() lists courses in the order the static block
     * adds them; a repeated name would replace the earlier entry but keep its original position.
     */
    private static final Map<String, Scenario> ALL = new LinkedHashMap<>();

    private LocomotionScenarios() {
    }

    /**
     * Returns null for a name that was never added.
     */
    public static Scenario get(String name) {
        return ALL.get(name);
    }

    /**
     * Builds a new list on every call, so changing it does not alter the registry; the Scenario
     * objects and their layer arrays are shared.
     */
    public static List<Scenario> all() {
        return new ArrayList<>(ALL.values());
    }

    /** Воксельная сетка сценария. */
    static final class Grid {
        /**
         * The index order [y][z][x] matches Scenario.layers: layer y holds rows by z, and each row
         * runs along x.
         */
        final char[][][] c; // [y][z][x]
        final int sx, sy, sz;

        /**
         * Every cell starts as '.', which top() treats as empty.
         */
        Grid(int sx, int sy, int sz) {
            this.sx = sx;
            this.sy = sy;
            this.sz = sz;
            c = new char[sy][sz][sx];
            for (char[][] layer : c) {
                for (char[] row : layer) {
                    Arrays.fill(row, '.');
                }
            }
        }

        /** Схема по колонкам: цифра = высота столбика земли, строка = z; сверху добавляется air слоёв воздуха. */
        static Grid heights(int air, String... rows) {
            // Each character is read as a digit. For "steps" the tallest column is '5', so with
            // air 3 the grid has 8 layers.
            int max = 0;
            for (String r : rows) {
                for (char ch : r.toCharArray()) {
                    max = Math.max(max, ch - '0');
                }
            }
            // Width comes from the first row and depth from the row count. For "far" this gives
            // Grid(42, 4, 3).
            Grid g = new Grid(rows[0].length(), max + air, rows.length);
            for (int z = 0; z < rows.length; z++) {
                for (int x = 0; x < rows[z].length(); x++) {
                    // A column of height h fills layers 0..h-1 with '#', so top() of that column
                    // returns h.
                    for (int y = 0, h = rows[z].charAt(x) - '0'; y < h; y++) {
                        g.c[y][z][x] = '#';
                    }
                }
            }
            return g;
        }

        /** Первый слой над самым верхним непустым блоком колонки (вода не считается). */
        int top(int x, int z) {
            // Scans downward and skips water. In ford column x=4, layer 1 is 'w', so layer 0 is
            // the hit and the result is 1. A column with nothing in it returns 0.
            for (int y = sy - 1; y >= 0; y--) {
                if (c[y][z][x] != '.' && c[y][z][x] != 'w') {
                    return y + 1;
                }
            }
            return 0;
        }

        /**
         * There is no bounds check, so coordinates outside the grid throw; returning this lets
         * calls chain.
         */
        Grid put(int x, int y, int z, char ch) {
            c[y][z][x] = ch;
            return this;
        }

        /** Точка старта на уровне пола в колонке. */
        Grid s(int x, int z) {
            // Markers count as filled cells, so after s() the column's top() is one higher. In
            // "far" the ground is 1 high, so S lands at y=1.
            return put(x, top(x, z), z, 'S');
        }

        /** Точка финиша на уровне пола в колонке. */
        Grid t(int x, int z) {
            return put(x, top(x, z), z, 'T');
        }

        /** Положить конкретный символ на самый верх поверхности в колонке. */
        Grid cap(int x, int z, char ch) {
            // Overwrites the topmost filled cell. On an empty column top() is 0, so y becomes -1
            // and put throws.
            return put(x, top(x, z) - 1, z, ch);
        }

        String[][] layers() {
            String[][] out = new String[sy][sz];
            for (int y = 0; y < sy; y++) {
                for (int z = 0; z < sz; z++) {
                    out[y][z] = new String(c[y][z]);
                }
            }
            return out;
        }
    }

    private static void add(String name, String title, int seconds, Grid g) {
        ALL.put(name, new Scenario(name, title, seconds, g.layers()));
    }

    static {
        add("far", "Сорок блоков по ровному", 40,
                Grid.heights(3,
                        "1".repeat(42),
                        "1".repeat(42),
                        "1".repeat(42))
                        .s(1, 1).t(40, 1));

        add("steps", "Подъём по блокам на 4", 30,
                Grid.heights(3,
                        "11123455555",
                        "11123455555",
                        "11123455555")
                        .s(1, 1).t(9, 1));

        // Лесенка: полублоки поверх колонок 2, 4, 6, 8.
        Grid slabs = Grid.heights(3,
                "1112233445",
                "1112233445",
                "1112233445");

        // Column heights at x=2, 4, 6, 8 are 1, 2, 3, 4, so the slabs sit at layers 1 to 4.
        // Lowercase 's' is the slab and is distinct from the 'S' start marker.
        for (int z = 0; z < 3; z++) {
            for (int x : new int[]{2, 4, 6, 8}) {
                slabs.put(x, slabs.top(x, z), z, 's');
            }
        }

        // Column 0 is 1 high and column 9 is 5 high, so S is at y=1 and T is at y=5.
        add("slabs", "Лестница из полублоков", 30, slabs.s(0, 1).t(9, 1));

        // Ступени поверх колонок 1, 3, 5, 7.
        Grid stairs = Grid.heights(3,
                "1122334455",
                "1122334455",
                "1122334455");

        // The stair blocks '>' go on columns of height 1, 2, 3 and 4.
        for (int z = 0; z < 3; z++) {
            for (int x : new int[]{1, 3, 5, 7}) {
                stairs.put(x, stairs.top(x, z), z, '>');
            }
        }

        add("stairs", "Ступеньки вверх на 4", 30, stairs.s(0, 1).t(9, 1));

        // Уступ в 2 блока; подъём возможен только сбоку, по последнему ряду.
        add("detour", "Стена-уступ в 2 блока, заход сбоку", 40,
                Grid.heights(3,
                        "1111133333",
                        "1111133333",
                        "1111133333",
                        "1111133333",
                        "1111133333",
                        "1111133333",
                        "1123333333")
                        .s(1, 0).t(8, 0));

        // Rows 0 to 2 drop from 6 to 2 at x=7. Only the last row steps down 6, 5, 4, 3, 2. The
        // start is at y=6 and the finish at y=2.
        add("terraces", "Спуск по террасам мимо обрыва", 40,
                Grid.heights(3,
                        "666666622222",
                        "666666622222",
                        "666666622222",
                        "665432222222")
                        .s(1, 0).t(10, 0));

        // Паркур: дорожка шириной в блок с провалами.
        Grid para1 = Grid.heights(3,
                "0000000000000",
                "4404040404044",
                "0000000000000")
                .s(0, 1).t(12, 1);
        // Side rows are height 0, so their columns stay empty. The middle row alternates 4 and 0,
        // leaving gaps one column wide with nothing below.
        add("parkour1", "Паркур: провалы в 1 блок", 40, para1);
        add("parkour2", "Паркур: провалы в 2 блока", 40,
                Grid.heights(3,
                        "00000000000000",
                        "44400444004444",
                        "00000000000000")
                        .s(0, 1).t(13, 1));
        // Heights 3,3,0,4,4,0,5,5,0,6,6: each gap is followed by ground one block higher.
        add("parkourup", "Паркур: провал в 1 и +1 вверх", 40,
                Grid.heights(3,
                        "00000000000",
                        "33044055066",
                        "00000000000")
                        .s(0, 1).t(10, 1));

        // Only the height-4 cells form a path. Start (0,0) and finish (8,6) both sit at y=4.
        add("bridge", "Мост в 1 блок с поворотами", 40,
                Grid.heights(3,
                        "444440000",
                        "000040000",
                        "000044444",
                        "000000004",
                        "000444444",
                        "000400000",
                        "000444444")
                        .s(0, 0).t(8, 6));

        // Лес: стволы в слоях 1..4 с кроной, кусты в один блок.
        Grid forest = Grid.heights(6,
                "111111111111",
                "111111111111",
                "111111111111",
                "111111111111",
                "111111111111",
                "111111111111",
                "111111111111");

        // Pairs are {x, z}. Trunks fill layers 1 to 4, so at layer 4 the crown shares the trunk's
        // layer. The crown skips the centre cell in both layers, which keeps the trunk log at
        // layer 4.
        int[][] trunks = {{2, 1}, {4, 3}, {3, 5}, {6, 2}, {7, 5}, {9, 1}, {9, 4}, {5, 6}, {10, 3}};

        for (int[] tr : trunks) {
            for (int y = 1; y <= 4; y++) {
                forest.put(tr[0], y, tr[1], 'L');
            }
            // крона 3x3 в слоях 4..5
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    int x = tr[0] + dx, z = tr[1] + dz;
                    // The bounds check matters for trunk (5,6): its crown row z=7 lies outside the
                    // 7-row grid and is dropped.
                    if (x >= 0 && z >= 0 && x < forest.sx && z < forest.sz && !(dx == 0 && dz == 0)) {
                        forest.put(x, 4, z, 'l').put(x, 5, z, 'l');
                    }
                }
            }
        }

        int[][] bushes = {{3, 3}, {6, 4}, {8, 2}, {5, 1}, {8, 6}};

        // Bushes sit at layer 1, directly on the ground, which is 1 high everywhere.
        for (int[] b : bushes) {
            forest.put(b[0], 1, b[1], 'l');
        }

        // Нижний слой — трава.
        for (int x = 0; x < forest.sx; x++) {
            // Grass replaces the '#' ground in layer 0 of every column.
            for (int z = 0; z < forest.sz; z++) {
                forest.put(x, 0, z, 'g');
            }
        }

        // Markers are put directly at y=1 rather than through s()/t(). The crown of trunk (10,3)
        // covers column (11,3) at layers 4 and 5, so t() would place T at y=6 on top of the
        // leaves.
        add("forest", "Густой лес с кустами", 40, forest.put(0, 1, 3, 'S').put(11, 1, 3, 'T'));

        // Загон: забор с одной калиткой ('G'), старт снаружи, финиш внутри.
        Grid pen = Grid.heights(3,
                "11111111111",
                "11111111111",
                "11111111111",
                "11111111111",
                "11111111111",
                "11111111111",
                "11111111111",
                "11111111111");

        // The front wall at z=2 has the gate at x=5, and the back wall is at z=7. Together with
        // the side walls the ring is closed, so the gate is the only passage at layer 1.
        for (int x = 2; x <= 8; x++) {
            pen.put(x, 1, 2, x == 5 ? 'G' : 'f');
            pen.put(x, 1, 7, 'f');
        }

        for (int z = 2; z <= 7; z++) {
            pen.put(2, 1, z, 'f');
            pen.put(8, 1, z, 'f');
        }

        // Start (5,0) is outside the ring and finish (5,5) is inside, both at y=1.
        add("gate", "Загон за забором, вход через калитку", 40,
                pen.s(5, 0).t(5, 5));

        // Брод: вода в один слой в колонках 4..6.
        Grid ford = Grid.heights(3,
                "2222222222",
                "2222222222",
                "2222222222");

        // Water replaces the ground in layer 1, leaving solid layer 0 beneath. The marker columns
        // 1 and 9 are outside the water.
        for (int z = 0; z < 3; z++) {
            for (int x = 4; x <= 6; x++) {
                ford.put(x, 1, z, 'w');
            }
        }

        add("ford", "Брод глубиной в 1 блок", 30, ford.s(1, 1).t(9, 1));

        // Река: вода в два слоя в колонках 3..6, берега выше воды.
        Grid river = Grid.heights(3,
                "4441111444",
                "4441111444",
                "4441111444");

        // River columns are 1 high, so the water fills layers 1 and 2. Its surface stays one layer
        // below the banks at height 4, where T lands at y=4.
        for (int z = 0; z < 3; z++) {
            for (int x = 3; x <= 6; x++) {
                river.put(x, 1, z, 'w');
                river.put(x, 2, z, 'w');
            }
        }

        add("river", "Река в 2 блока, берег выше воды", 40, river.s(1, 1).t(8, 1));

        // Ямы глубиной 2 блока на среднем ряду.
        add("pits", "Поле с ямами по пути", 30,
                Grid.heights(3,
                        "333333333333",
                        "333333333333",
                        "331313131333",
                        "333333333333",
                        "333333333333")
                        .s(0, 2).t(11, 2));

        // An 8×8 cell maze expands to a 17×17 grid.
        add("maze", "Длинный лабиринт 17×17", 90, maze(8, 8, 24301L));
    }

    /** Лабиринт из cw×ch клеток (поиск в глубину с фиксированным seed), стены высотой 2. */
    private static Grid maze(int cw, int ch, long seed) {
        // Cell (cx, cz) maps to odd index 2c+1 and walls take the even indices, so 8 cells give
        // 17.
        int w = cw * 2 + 1, d = ch * 2 + 1;
        char[][] m = new char[d][w];

        for (char[] row : m) {
            Arrays.fill(row, 'X');
        }

        // A fixed seed makes the neighbour choices, and so the maze, repeat on every run.
        Random r = new Random(seed);
        boolean[][] seen = new boolean[ch][cw];
        ArrayDeque<int[]> stack = new ArrayDeque<>();
        stack.push(new int[]{0, 0});
        seen[0][0] = true;
        m[1][1] = '.';
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

        while (!stack.isEmpty()) {
            // The current cell stays on the stack until it has no unseen neighbours; then it is
            // popped and the search backtracks. Each cell is marked seen when it is pushed, so it
            // is carved exactly once.
            int[] cur = stack.peek();
            List<int[]> opts = new ArrayList<>();

            for (int[] dd : dirs) {
                int nx = cur[0] + dd[0], nz = cur[1] + dd[1];

                if (nx >= 0 && nz >= 0 && nx < cw && nz < ch && !seen[nz][nx]) {
                    opts.add(new int[]{nx, nz, dd[0], dd[1]});
                }
            }

            if (opts.isEmpty()) {
                stack.pop();
                continue;
            }

            int[] n = opts.get(r.nextInt(opts.size()));
            seen[n[1]][n[0]] = true;
            // Opens the wall between the current cell and the chosen neighbour. From cell (0,0)
            // moving +x this clears m[1][2].
            m[cur[1] * 2 + 1 + n[3]][cur[0] * 2 + 1 + n[2]] = '.';
            m[n[1] * 2 + 1][n[0] * 2 + 1] = '.';
            stack.push(new int[]{n[0], n[1]});
        }

        // The grid has four layers: floor at 0, walls in layers 1 and 2, and open air at layer 3.
        Grid g = new Grid(w, 4, d);

        for (int z = 0; z < d; z++) {
            for (int x = 0; x < w; x++) {
                g.put(x, 0, z, '#');

                if (m[z][x] == 'X') {
                    g.put(x, 1, z, 'X');
                    g.put(x, 2, z, 'X');
                }
            }
        }

        // Start goes in cell (0,0) at (1,1,1), and the finish in the opposite cell (7,7) at
        // (15,1,15).
        return g.put(1, 1, 1, 'S').put(w - 2, 1, d - 2, 'T');
    }

}
