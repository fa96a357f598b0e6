/*
 * Builds a fixed, named catalogue of 3D obstacle courses once, in the static initializer, and
 * serves them by name or as an ordered list. Each course is drawn on a mutable Grid of characters,
 * either from strings of digit heights or by writing single cells and columns. layers() then turns
 * the grid into a Course whose layers are strings indexed by y and z. Start 'S' and target 'T' are
 * usually placed by s and t after the terrain is finished, because both sit on the column's
 * current top. HANG holds extra numbers for a few courses, keyed by the same names.
 */
package com.alvidor.gametest.path;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class PathCourses {

    /**
     * Курс: слои по y снизу вверх, в слое строка на каждый z, символ строки — колонка x.
     * athletics — уровень Атлетики для курса (0 — без него).
     */
    public record Course(String name, int level, String title, int seconds, String[][] layers, int blocks,
                         int athletics) {
        /**
         * Used by add, so athletics is 0 for every course not registered through addFast.
         */
        public Course(String name, int level, String title, int seconds, String[][] layers, int blocks) {
            this(name, level, title, seconds, layers, blocks, 0);
        }
    }

    /**
     * Insertion-ordered, so all() lists courses in registration order rather than by level: gap1
     * (level 2) comes after uturn (level 4). Putting an existing name again replaces that course
     * but keeps its first position.
     */
    private static final Map<String, Course> ALL = new LinkedHashMap<>();
    /** Дополнительные параметры отдельных курсов, по имени курса. */
    public static final Map<String, double[]> HANG = new HashMap<>();

    static {
        // уровень 1 — ровное поле
        add(1, "far", "Сорок блоков по ровному", 40,
                Grid.heights(3, "1".repeat(42), "1".repeat(42), "1".repeat(42))
                        .s(1, 1).t(40, 1));

        // уровень 1 — ступеньки +1 по пути
        add(1, "steps", "Подъём по блокам на 4", 30,
                Grid.heights(3, "11123455555", "11123455555", "11123455555")
                        .s(1, 1).t(9, 1));

        // уровень 1 — полублоки на ступенях
        Grid slabs = Grid.heights(3, "1112233445", "1112233445", "1112233445");
        // A slab goes on every second column (x 2, 4, 6, 8) in each of the three rows. top is read
        // per column: x 2 has height 1, so its slab lands at y 1, and that column's top becomes 2.
        for (int z = 0; z < 3; z++)
            for (int x : new int[]{2, 4, 6, 8})
                slabs.put(x, slabs.top(x, z), z, 's');
        // s and t run after the slabs are placed. The start at x 0 (height 1) lands at y 1, and
        // the target at x 9 (height 5) lands at y 5.
        add(1, "slabs", "Лестница из полублоков", 30,
                slabs.s(0, 1).t(9, 1));

        // уровень 1 — ступеньки вверх на 4
        Grid stairs = Grid.heights(3, "1122334455", "1122334455", "1122334455");
        // Stair blocks sit one above the first column of each height pair (x 1, 3, 5, 7), so each
        // stair lies between a lower and a higher step.
        for (int z = 0; z < 3; z++)
            for (int x : new int[]{1, 3, 5, 7})
                stairs.put(x, stairs.top(x, z), z, '>');
        add(1, "stairs", "Ступеньки вверх на 4", 30,
                stairs.s(0, 1).t(9, 1));

        // уровень 1 — стена-уступ в 2 блока, путь в обход
        add(1, "detour", "Стена-уступ в 2 блока, заход сбоку", 40,
                Grid.heights(3, "1111133333", "1111133333", "1111133333", "1111133333",
                        "1111133333", "1111133333", "1123333333")
                        .s(1, 0).t(8, 0));

        // уровень 1 — спуск по террасам мимо обрыва
        add(1, "terraces", "Спуск по террасам мимо обрыва", 40,
                Grid.heights(3, "666666622222", "666666622222", "666666622222", "665432222222")
                        .s(1, 0).t(10, 0));

        // уровень 1 — лес с кустами, огибаем
        Grid forest = Grid.heights(6, "111111111111", "111111111111", "111111111111", "111111111111",
                "111111111111", "111111111111", "111111111111");
        // Each pair is the x, z of a trunk. Crowns of trunks near the edge are clipped by the
        // bounds check below.
        int[][] trunks = {{2, 1}, {4, 3}, {3, 5}, {6, 2}, {7, 5}, {9, 1}, {9, 4}, {5, 6}, {10, 3}};
        for (int[] tr : trunks) {
            for (int y = 1; y <= 4; y++) forest.put(tr[0], y, tr[1], 'L');      // ствол
            for (int dx = -1; dx <= 1; dx++)                                     // крона 3×3
                for (int dz = -1; dz <= 1; dz++) {
                    int x = tr[0] + dx, z = tr[1] + dz;
                    // This skips cells outside the grid and the trunk's own cell, so the trunk
                    // keeps its 'L' at y 4.
                    if (x >= 0 && z >= 0 && x < forest.sx && z < forest.sz && !(dx == 0 && dz == 0))
                        forest.put(x, 4, z, 'l').put(x, 5, z, 'l');
                }
        }
        for (int[] b : new int[][]{{3, 3}, {6, 4}, {8, 2}, {5, 1}, {8, 6}})    // кусты 1 блок
            forest.put(b[0], 1, b[1], 'l');
        // Runs last and turns every y 0 cell from '#' into 'g', including the cells under trunks
        // and bushes.
        for (int x = 0; x < forest.sx; x++) for (int z = 0; z < forest.sz; z++) forest.put(x, 0, z, 'g');
        // S and T are put at y 1 by hand instead of through s and t, because top would land above
        // a crown. At (11, 3) the crown of the trunk at (10, 3) fills y 4 and 5, so t would place
        // the target at y 6.
        add(1, "forest", "Густой лес с кустами", 40,
                forest.put(0, 1, 3, 'S').put(11, 1, 3, 'T'));

        // уровень 1 — загон за забором, вход через калитку в углу
        Grid pen = Grid.heights(3, "11111111111", "11111111111", "11111111111", "11111111111",
                "11111111111", "11111111111", "11111111111", "11111111111");
        // Fence ring at y 1 around x 2..8, z 2..7. On the z 2 side, x 3 holds the gate instead of
        // a fence, so from (7, 0) outside one must walk round to it to reach (7, 6) inside.
        for (int x = 2; x <= 8; x++) {
            pen.put(x, 1, 2, x == 3 ? 'G' : 'f'); pen.put(x, 1, 7, 'f');
        }
        for (int z = 2; z <= 7; z++) { pen.put(2, 1, z, 'f'); pen.put(8, 1, z, 'f'); }
        add(1, "gate", "Загон за забором, вход через калитку в углу", 40,
                pen.s(7, 0).t(7, 6));

        // уровень 1 — брод в один блок глубиной
        Grid ford = Grid.heights(3, "2222222222", "2222222222", "2222222222");
        // Replaces the top ground layer (y 1) over x 4..6 with water. top ignores 'w', so it would
        // still report the ground below.
        for (int z = 0; z < 3; z++)
            for (int x = 4; x <= 6; x++) ford.put(x, 1, z, 'w');
        add(1, "ford", "Брод глубиной в 1 блок", 30,
                ford.s(1, 1).t(9, 1));

        // уровень 1 — ямы по пути
        add(1, "pits", "Поле с ямами по пути", 30,
                Grid.heights(3, "333333333333", "333333333333", "331313131333",
                        "333333333333", "333333333333")
                        .s(0, 2).t(11, 2));

        // уровень 1 — длинный лабиринт с одним путём
        add(1, "maze", "Длинный лабиринт 17×17", 90, maze(8, 8, 24301L));

        // уровень 1 — коридор с двумя закрытыми дверями
        Grid doors = Grid.empty(15, 5, 3);
        // Builds a tunnel along x. Rows z 0 and z 2 are walls over y 0..3, and row z 1 gets a
        // floor at y 0 and a ceiling at y 3, leaving a passage two blocks high.
        for (int x = 0; x < 15; x++) {
            doors.put(x, 0, 1, '#');                      // пол коридора
            for (int y = 0; y <= 3; y++) { doors.put(x, y, 0, 'X'); doors.put(x, y, 2, 'X'); }
            doors.put(x, 3, 1, 'X');                       // потолок
        }
        // Doors fill the lower passage cell at x 4 and x 9. S and T are placed by hand because top
        // over row z 1 would return 4, above the ceiling.
        doors.put(4, 1, 1, 'D').put(9, 1, 1, 'D');          // двери 1 блок
        add(1, "doors", "Коридор с двумя закрытыми дверями", 40,
                doors.put(0, 1, 1, 'S').put(14, 1, 1, 'T'));

        // уровень 1 — пол из люков, в двух местах под люками яма
        Grid trap = Grid.heights(3, "2222222222222", "2222222222222", "2222222222222");
        // Height 2 gives '#' at y 0 and y 1. For x 3, 4 and 7..9 the y 1 cell becomes a hatch, and
        // the y 0 cell beneath it is cleared.
        for (int z = 0; z < 3; z++)
            for (int x : new int[]{3, 4, 7, 8, 9}) {     // пол — люк, под ним дыра
                trap.put(x, 1, z, 'h');                  // люк на уровне пола
                trap.put(x, 0, z, '.');                  // под ним — пролёт
            }
        add(1, "trapfloor", "Пол из люков над ямами", 30,
                trap.s(0, 1).t(12, 1));

        // уровень 2 — лестничные марши: вверх, полка, снова вверх в обратную сторону
        Grid sp = Grid.empty(8, 12, 3);
        for (int x = 0; x < 8; x++) for (int z = 0; z < 3; z++) sp.put(x, 0, z, '#');
        // марш 1: 4 ступеньки в +x
        for (int i = 0; i < 4; i++) { sp.column(1 + i, 0, 1 + i, '#'); sp.put(1 + i, 1 + i, 0, '>'); }
        // полка H=5 на x 5..7, z 0..2
        for (int x = 5; x <= 7; x++) for (int z = 0; z <= 2; z++) sp.column(x, z, 5, '#');
        // The wall along row z 1, 8 high over x 0..4, separates the first flight (row z 0) from
        // the second (row z 2). The shelf at x 5..7 spans all three rows and joins them.
        for (int x = 0; x <= 4; x++) { sp.column(x, 1, 8, 'X'); } // стена между маршами
        // марш 2: 4 ступеньки обратно в -x, с полки вверх
        for (int i = 0; i < 4; i++) { sp.column(4 - i, 2, 5 + i, '#'); sp.put(4 - i, 5 + i, 2, '<'); }
        // The second flight ends at x 1 with a column 8 high and a stair at y 8. The landing at x
        // 0 is 9 high, so the target at y 9 is one step above.
        sp.column(0, 2, 9, '#');                       // верхняя площадка под цель
        add(2, "flights", "Лестничные марши туда-обратно на 9", 40,
                sp.put(0, 1, 0, 'S').put(0, 9, 2, 'T'));

        // уровень 2 — из подвала по лестнице сквозь потолок
        Grid hatch = Grid.empty(7, 9, 5);
        // Floor at y 0 and ceiling at y 4 over the whole area make a basement three blocks high.
        for (int x = 0; x < 7; x++)
            for (int z = 0; z < 5; z++) { hatch.put(x, 0, z, '#'); hatch.put(x, 4, z, '#'); }
        for (int y = 1; y <= 4; y++) hatch.put(3, y, 1, 'X');      // стена у лестницы
        // Running the ladder up to y 4 overwrites the ceiling cell at (3, 4, 2), which opens the
        // hole the ladder passes through. The wall beside it likewise overwrites the ceiling at
        // (3, 4, 1).
        for (int y = 1; y <= 4; y++) hatch.put(3, y, 2, 'k');      // лестница сквозь потолок
        // The start is in the basement at y 1; the target is on the roof at y 5, above the y 4
        // ceiling.
        add(2, "hatch", "Из подвала через лаз по лестнице", 40,
                hatch.put(0, 1, 4, 'S').put(6, 5, 0, 'T'));

        // уровень 2 — вниз по лестнице в шахту и по штольне
        Grid shaft = Grid.empty(12, 11, 3);
        for (int x = 0; x < 12; x++)
            for (int z = 0; z < 3; z++) shaft.column(x, z, 9, '#');   // сплошной массив высотой 9
        for (int y = 2; y <= 8; y++) shaft.put(2, y, 1, 'k');          // лестница в шахту
        // The y 1 cell is cleared at x 2 as well, so the lowest ladder rung at y 2 stands directly
        // over the gallery.
        for (int x = 2; x < 12; x++) {
            shaft.put(x, 1, 1, '.');                                    // штольня на уровне 1
            if (x > 2) shaft.put(x, 2, 1, '.');                         // высотой 2, кроме места под лестницей
        }
        // The start is on top of the solid mass at y 9. The target is in the gallery at y 1, which
        // opens upward only through the ladder column at x 2.
        add(2, "shaft", "Вниз по лестнице в шахту и по штольне", 40,
                shaft.put(0, 9, 1, 'S').put(11, 1, 1, 'T'));

        // уровень 3 — большой лабиринт
        add(3, "maze25", "Большой лабиринт 25×25", 150, maze(12, 12, 12648430L));

        // уровень 3 — два яруса, связанных лестницами
        add(3, "maze2f", "Двухэтажный лабиринт с лестницами", 150, maze2f());

        // уровень 4 — цель на столбе, подъём по ступеням с обратной стороны
        Grid back = Grid.heights(3, "111111111111111", "111111111111111", "111111111111111",
                "111111111111111", "111111111111111", "111111111111111", "111111666111111",
                "111111666111111", "111111666111111", "111111151111111", "111111141111111",
                "111111131111111", "111111121111111", "111111111111111", "111111111111111");
        // Rows z 6..8 raise a 3×3 pillar of height 6 at x 6..8. Rows z 9..12 add steps of 5, 4, 3,
        // 2 at x 7 on the side away from the start at z 0. t(7, 7) therefore puts the target at y
        // 6, in the middle of the pillar.
        add(4, "pillarback", "Цель на столбе, подъём с обратной стороны", 60,
                back.s(7, 0).t(7, 7));

        // уровень 4 — цель на краю башни, подъём с обратной стороны
        add(4, "ledgehang", "Цель присела на краю башни, подъём с обратной стороны", 60,
                Grid.heights(4, "11111111111111111", "11111111111111111", "11111111111111111",
                        "11111111115551111", "11111111115554321", "11111111115551111",
                        "11111111111111111", "11111111111111111", "11111111111111111")
                        .s(0, 4).t(10, 4));
        // Tower of height 5 at x 10..12, z 3..5, with a stair of 4, 3, 2, 1 on its far side (x
        // 13..16). The target sits on the tower edge that faces the start at x 0. Its extra values
        // are stored in HANG under the course name and are not read in this class.
        HANG.put("ledgehang", new double[]{-0.7, 0});

        // уровень 4 — цель на кромке обрыва, подъём далеко в стороне
        add(4, "farramp", "Цель на кромке обрыва, подъём далеко в стороне", 60,
                Grid.heights(4, "1111111155555555", "1111111155555555", "1111111155555555",
                        "1111111155555555", "1111111155555555", "1111111155555555",
                        "1111111155555555", "1111111155555555", "1111111155555555",
                        "1111111155555555", "1111234555555555")
                        .s(2, 1).t(8, 1));
        // Plateau of height 5 from x 8 onward. Its only ramp is in row z 10, while the start and
        // the plateau-edge target are both in row z 1. Extra values for this course are stored in
        // HANG in the same way.
        HANG.put("farramp", new double[]{-0.7, 0});

        // уровень 4 — цель за длинной стеной, надо обходить
        Grid ut = Grid.empty(34, 5, 8);
        for (int x = 0; x < 34; x++) for (int z = 0; z < 8; z++) ut.put(x, 0, z, '#');
        // стена по z=3, проход на x 31..33
        for (int x = 0; x <= 30; x++) for (int y = 1; y <= 3; y++) ut.put(x, y, 3, 'X');
        // The wall along z 3 covers x 0..30 at y 1..3 and leaves x 31..33 open. So although (15,
        // 1) and (15, 6) are only 5 apart, the way runs 16 blocks along x to the opening and back.
        add(4, "uturn", "Цель за длинной стеной — обход на 30 блоков", 60,
                ut.put(15, 1, 1, 'S').put(15, 1, 6, 'T'));

        // уровень 2 — колонны по 1×1 через провалы
        add(2, "gap1", "Колонны через провалы в 1 блок", 40,
                Grid.heights(5, "0000000000000", "4404040404044", "0000000000000")
                        .s(0, 1).t(12, 1));

        // уровень 2 — перепрыг на 2
        add(2, "gap2", "Провалы в 2 блока", 40,
                Grid.heights(5, "00000000000000", "44400444004444", "00000000000000")
                        .s(0, 1).t(13, 1));

        // уровень 2 — провал в 1 и подъём на +1
        add(2, "up1", "Провал в 1 и +1 вверх", 40,
                Grid.heights(5, "00000000000", "33044055066", "00000000000")
                        .s(0, 1).t(10, 1));

        // уровень 2 — мост-цепочка
        add(2, "bridge", "Мост в 1 блок с поворотами", 40,
                Grid.heights(5, "444440000", "000040000", "000044444", "000000004",
                        "000444444", "000400000", "000444444")
                        .s(0, 0).t(8, 6));

        // уровень 2 — плыть по руслу
        Grid river = Grid.heights(3, "3331111333", "3331111333", "3331111333");
        // Banks are height 3 and the channel at x 3..6 is height 1. Water at y 1 and y 2 fills the
        // channel up to bank level. s and t sit on the banks, outside the channel.
        for (int z = 0; z < 3; z++)
            for (int x = 3; x <= 6; x++) {
                river.put(x, 1, z, 'w'); river.put(x, 2, z, 'w');
            }
        add(2, "river", "Река в 2 блока, выход на берег", 40,
                river.s(1, 1).t(8, 1));

        // уровень 2 — лестница на стену в 6 блоков
        Grid ladder = Grid.heights(4, "11117777", "11117777", "11117777");
        // Ladder cells at x 3, y 1..6 in row z 1 stand against the face of the 7-high wall at x 4.
        // The target at (6, 1) lands at y 7.
        for (int y = 1; y <= 6; y++) ladder.put(3, y, 1, 'k');
        add(2, "ladder", "Лестница на стену в 6 блоков", 40,
                ladder.s(0, 1).t(6, 1));

        // уровень 2 — колонны строго по диагонали
        Grid diag = Grid.empty(9, 9, 9);
        // Columns 4 high stand on the diagonal cells (0,0), (2,2) … (8,8), one diagonal cell
        // apart. s and t use the first and last column, both at y 4.
        for (int k = 0; k <= 8; k += 2) diag.column(k, k, 4, '#');
        add(2, "diag1", "Колонны по диагонали", 40,
                diag.s(0, 0).t(8, 8));

        // уровень 2 — спуск ступенями по −2 через провалы
        add(2, "drops", "Спуск прыжками: −2 через провал 2", 40,
                Grid.heights(4, "00000000000000", "88006600440022", "00000000000000")
                        .s(0, 1).t(13, 1));

        // уровень 3 — провал в 3 блока
        add(3, "gap3", "Провалы в 3 блока", 40,
                Grid.heights(5, "000000000000000", "444000444000444", "000000000000000")
                        .s(0, 1).t(14, 1));

        // уровень 3 — комбо перепрыг 2 + подъём
        add(3, "up21", "«2+1»: провал 2 и вверх", 40,
                Grid.heights(5, "000000000000000", "330044005500666", "000000000000000")
                        .s(0, 1).t(14, 1));

        // уровень 3 — длинный зигзаг из колонн 1×1 с поворотами на 90°
        Grid zig = Grid.empty(11, 9, 11);
        // Column positions as x, z. Consecutive points differ by 2 or 3 along a single axis, with
        // 90° turns at (5,0), (5,5) and (10,5).
        int[][] zp = {{0, 0}, {2, 0}, {5, 0}, {5, 2}, {5, 5}, {7, 5}, {10, 5}, {10, 7}, {10, 10}};
        for (int[] p : zp) zig.column(p[0], p[1], 4, '#');
        add(3, "zigzag", "Колонны 1×1, повороты на 90°", 60,
                zig.s(0, 0).t(10, 10));

        // уровень 3 — колонны по диагонали через 2
        Grid diag2 = Grid.empty(10, 9, 10);
        // Columns at (0,0), (3,3), (6,6) and (9,9), each two diagonal cells apart.
        for (int k = 0; k <= 9; k += 3) diag2.column(k, k, 4, '#');
        add(3, "diag2", "Диагональ через 2", 40,
                diag2.s(0, 0).t(9, 9));

        // уровень 3 — спуск прыжками по −3
        add(3, "longdrop", "Дальний соскок: −3 через 5", 40,
                Grid.heights(4, "00000000000000000", "88800000550000222", "00000000000000000")
                        .s(0, 1).t(16, 1));

        // уровень 3 — лестница на стену и прыжок через провал
        Grid tower = Grid.heights(4, "1111770077", "1111770077", "1111770077");
        // The ladder leans on the first 7-high wall at x 4..5. Beyond it, x 6..7 are empty with no
        // ground at all, and the second wall at x 8..9 holds the target.
        for (int y = 1; y <= 6; y++) tower.put(3, y, 1, 'k');
        add(3, "tower", "Лестница и прыжок с вершины", 50,
                tower.s(0, 1).t(9, 1));

        // уровень 4 — перепрыг на 4 с атлетикой 60
        addFast(4, "gap4", "Провалы в 4 блока (только с разбега, Атлетика 60)", 50,
                Grid.heights(5, "000000000000000000000", "444400004444000044444", "000000000000000000000")
                        .s(0, 1).t(20, 1), 60);

        // уровень 4 — перепрыг на 3 с подъёмом, Атлетика 60
        addFast(4, "up31", "«3+1»: провал 3 и вверх (Атлетика 60)", 50,
                Grid.heights(5, "0000000000000000000", "3333000444400055555", "0000000000000000000")
                        .s(0, 1).t(18, 1), 60);

        // уровень 4 — облёт угла стены в прыжке
        Grid neo = Grid.empty(8, 11, 4);
        // Two platforms 4 high: x 0..2 in row z 2 and x 5..7 in row z 1. A 10-high wall at x 3..4
        // covers rows z 0..1, so the straight line along z 1 is blocked and only row z 2 is open
        // past the wall's corner.
        for (int x = 0; x <= 2; x++) neo.column(x, 2, 4, '#');
        for (int x = 5; x <= 7; x++) neo.column(x, 1, 4, '#');
        for (int z = 0; z <= 1; z++) for (int x = 3; x <= 4; x++) neo.column(x, z, 10, 'X');
        add(4, "neo", "Нео: облёт угла стены в прыжке", 40,
                neo.s(0, 2).t(7, 1));

        // уровень 4 — прыжки по кускам пола под низким потолком
        Grid head = Grid.empty(13, 6, 3);
        // Rows z 0 and z 2 are walls 6 high, and row z 1 has a ceiling at y 5.
        for (int x = 0; x < 13; x++) {
            head.column(x, 0, 6, 'X').column(x, 2, 6, 'X');      // стены
            head.put(x, 5, 1, 'X');                               // потолок
            if (x % 3 != 2) head.column(x, 1, 2, '#');            // пол кусками, между ними ямы
        }
        // Floor pieces are 2 high, with gaps at x 2, 5, 8 and 11 (x % 3 == 2). Only y 2..4 are
        // free below the ceiling. S and T are placed by hand because top would return 6, above the
        // ceiling.
        add(4, "headhit", "Прыжки с потолком над головой", 50,
                head.put(0, 2, 1, 'S').put(12, 2, 1, 'T'));

        // уровень 4 — поле колонн разной высоты: диагонали, вбок, вверх-вниз
        Grid field = Grid.empty(13, 11, 13);
        // Each entry is x, z and height. The start is on the first column, and the target is on
        // the last one, at (0, 7) with y 5.
        int[][] fp = {{0, 0, 4}, {3, 0, 4}, {5, 2, 5}, {5, 5, 4}, {8, 6, 4},
                      {11, 6, 5}, {11, 9, 3}, {8, 11, 3}, {5, 12, 4}, {2, 10, 5}, {0, 7, 5}};
        for (int[] p : fp) field.column(p[0], p[1], p[2], '#');
        add(4, "pillars", "Поле колонн: диагонали, вбок, вверх-вниз", 80,
                field.s(0, 0).t(0, 7));

        // уровень 5 — выбраться из колодца столбом, лимит 16 блоков
        Grid well = Grid.heights(3, "7777777", "7777777", "7711177", "7711177", "7711177", "7777777", "7777777");
        // A rim 7 high surrounds a 3×3 floor of height 1 at x 2..4, z 2..4. The start is at the
        // floor's centre (y 1) and the target on a rim corner (y 7). The limit of 16 is stored as
        // Course.blocks.
        add(5, "pillarup", "Выбраться из колодца столбом", 60,
                well.s(3, 3).t(0, 0), 16);

        // уровень 5 — мост через пропасть в 8, лимит 16 блоков
        add(5, "bridge8", "Мост через пропасть в 8", 60,
                Grid.heights(3, "0000000000000", "4440000000044", "0000000000000")
                        .s(0, 1).t(12, 1), 16);

        // уровень 5 — сборная трасса, лимит 24 блока
        Grid all = Grid.empty(30, 13, 5);
        // Start block 5×5, 8 high. Along row z 2 follow ledges 8 high at x 9..11, 14..16 and
        // 23..29, with gaps of 4 (x 5..8) and 6 (x 17..22). The 12-high wall at x 12..13 over rows
        // z 1..2 blocks the straight line between x 11 and x 14.
        for (int x = 0; x <= 4; x++) for (int z = 0; z <= 4; z++) all.column(x, z, 8, '#');
        for (int x = 1; x <= 3; x++) for (int z = 1; z <= 3; z++) all.column(x, z, 4, '#');
        for (int x = 9; x <= 11; x++) all.column(x, 2, 8, '#');
        for (int x = 14; x <= 16; x++) all.column(x, 2, 8, '#');
        for (int z = 1; z <= 2; z++) for (int x = 12; x <= 13; x++) all.column(x, z, 12, 'X');
        for (int x = 23; x <= 29; x++) all.column(x, 2, 8, '#');
        // Start at (2, 2) and target at the end of the last ledge, both at y 8, with a limit of 24
        // blocks.
        add(5, "gauntlet", "Сборная: колодец, провал 4, нео, пропасть 6", 120,
                all.s(2, 2).t(29, 2), 24);
    }

    private PathCourses() {}

    /**
     * Returns null for an unknown name, as Map.get does.
     */
    public static Course get(String name) {
        return ALL.get(name);
    }

    /**
     * Returns a new list in registration order. Changing the list does not change the catalogue,
     * but its Course objects are the stored ones.
     */
    public static List<Course> all() {
        return new ArrayList<>(ALL.values());
    }

    // ===== построитель =====

    /** Плотный 3D-массив: '.' воздух, '#' блок, остальные символы — спец-блоки. */
    static final class Grid {
        final char[][][] c; // [y][z][x]
        final int sx, sy, sz;

        /**
         * Every cell starts as air. The array is allocated [sy][sz][sx] to match the [y][z][x]
         * indexing of c.
         */
        Grid(int sx, int sy, int sz) {
            this.sx = sx; this.sy = sy; this.sz = sz;
            c = new char[sy][sz][sx];
            for (char[][] layer : c) for (char[] row : layer) Arrays.fill(row, '.');
        }

        /** Столбы по строкам цифр (цифра — высота столба), сверху air блоков воздуха. */
        static Grid heights(int air, String... rows) {
            // Width is the longest row, and max is the largest digit. The grid is max + air high,
            // so air free layers sit above the tallest column. For example, heights(3,
            // "1112233445", …) with three rows gives sx 10, sz 3 and sy 5 + 3 = 8.
            int max = 0, w = 0;
            for (String r : rows) {
                w = Math.max(w, r.length());
                for (char ch : r.toCharArray()) max = Math.max(max, ch - '0');
            }
            Grid g = new Grid(w, max + air, rows.length);
            // A digit d fills y 0..d-1, so '0' leaves the column empty. x cells beyond the end of
            // a shorter row stay air.
            for (int z = 0; z < rows.length; z++)
                for (int x = 0; x < rows[z].length(); x++)
                    for (int y = 0; y < rows[z].charAt(x) - '0'; y++) g.c[y][z][x] = '#';
            return g;
        }

        static Grid empty(int sx, int sy, int sz) {
            return new Grid(sx, sy, sz);
        }

        /**
         * Scans down from the highest layer and returns one above the first cell that is not air,
         * water or ladder, i.e. the y of the first cell resting on that column. Returns 0 when no
         * such cell exists. A column of height 3 built by heights returns 3.
         */
        int top(int x, int z) {
            for (int y = sy - 1; y >= 0; y--) {
                char ch = c[y][z][x];
                if (ch != '.' && ch != 'w' && ch != 'k') return y + 1;
            }
            return 0;
        }

        /**
         * Returns this so that calls can be chained.
         */
        Grid put(int x, int y, int z, char ch) {
            c[y][z][x] = ch;
            return this;
        }

        /**
         * Overwrites y 0..h-1 with ch whatever was there, and leaves cells at h and above
         * untouched.
         */
        Grid column(int x, int z, int h, char ch) {
            for (int y = 0; y < h; y++) c[y][z][x] = ch;
            return this;
        }

        Grid fill(int x0, int x1, int y0, int y1, int z0, int z1, char ch) {
            for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) c[y][z][x] = ch;
            return this;
        }

        /**
         * The marker goes in the cell above the column's current top, so s and t must come after
         * every terrain change to that column.
         */
        Grid s(int x, int z) { return put(x, top(x, z), z, 'S'); }
        Grid t(int x, int z) { return put(x, top(x, z), z, 'T'); }
        Grid cap(int x, int z, char ch) { return put(x, top(x, z) - 1, z, ch); }

        /**
         * Each [y][z] row becomes one string of length sx, so layers()[y][z].charAt(x) is the cell
         * at (x, y, z).
         */
        String[][] layers() {
            String[][] out = new String[sy][sz];
            for (int y = 0; y < sy; y++)
                for (int z = 0; z < sz; z++) out[y][z] = new String(c[y][z]);
            return out;
        }
    }

    /**
     * For courses without a block limit: maxBlocks is 0.
     */
    private static void add(int level, String name, String title, int maxSeconds, Grid g) {
        add(level, name, title, maxSeconds, g, 0);
    }

    private static void add(int level, String name, String title, int maxSeconds, Grid g, int maxBlocks) {
        // maxBlocks is stored as Course.blocks. A name already present is replaced.
        ALL.put(name, new Course(name, level, title, maxSeconds, g.layers(), maxBlocks));
    }

    private static void addFast(int level, String name, String title, int maxSeconds, Grid g, int athletics) {
        // For courses with an Athletics level; these carry no block limit.
        ALL.put(name, new Course(name, level, title, maxSeconds, g.layers(), 0, athletics));
    }

    /** Двухэтажный лабиринт: два лабиринта друг над другом, две лестницы с нижнего этажа на верхний. */
    private static Grid maze2f() {
        // Two 8×8-cell mazes from different seeds, each 17×17 blocks, one for each floor.
        Grid lo = maze(8, 8, 2748L);
        Grid hi = maze(8, 8, 3567L);
        int w = lo.sx, d = lo.sz;
        // Eight layers: floor at y 0, lower walls at y 1..2, a shared ceiling and upper floor at y
        // 3, upper walls at y 4..5, and air at y 6..7. Only y 1 of each maze is read, because its
        // walls fill y 1 and y 2 together.
        Grid g = new Grid(w, 8, d);
        for (int x = 0; x < w; x++)
            for (int z = 0; z < d; z++) {
                g.put(x, 0, z, '#');
                if (lo.c[1][z][x] == 'X') { g.put(x, 1, z, 'X').put(x, 2, z, 'X'); }
                g.put(x, 3, z, '#');
                if (hi.c[1][z][x] == 'X') { g.put(x, 4, z, 'X').put(x, 5, z, 'X'); }
            }
        // лестницы вверх в двух фиксированных местах
        for (int[] l : new int[][]{{15, 7}, {7, 15}}) {
            // Both spots have odd x and z, so they are cell centres in both mazes, cells (7, 3)
            // and (3, 7), which maze always leaves open.
            int lx = l[0], lz = l[1];
            // The ladder runs from y 1 through y 3 and overwrites the ceiling cell there, opening
            // a hole into the upper floor.
            for (int y = 1; y <= 3; y++) g.put(lx, y, lz, 'k');
            if (g.c[1][lz][lx + 1] != 'X' && g.c[1][lz][lx - 1] != 'X'
                    && g.c[1][lz - 1][lx] != 'X' && g.c[1][lz + 1][lx] != 'X')
                g.put(lx + 1, 1, lz, 'X').put(lx + 1, 2, lz, 'X');
            g.put(lx + 1, 3, lz, '#');
            // Clears any upper-maze wall above the ladder, so the climb comes out into open space.
            g.put(lx, 4, lz, '.').put(lx, 5, lz, '.');
        }
        // The start is at the lower maze's first cell. The target is on the upper floor at the
        // last cell, (15, 4, 15) for 17×17.
        return g.put(1, 1, 1, 'S').put(w - 2, 4, d - 2, 'T');
    }

    /** Идеальный лабиринт: cw×ch ячеек, единственный путь из (0,0) в (cw-1,ch-1). */
    static Grid maze(int cw, int ch, long seed) {
        // Cell (cx, cz) sits at walls[2cz+1][2cx+1], and the even rows and columns between cells
        // are walls. cw = 8 gives w = 17.
        int w = cw * 2 + 1, d = ch * 2 + 1;
        char[][] walls = new char[d][w];
        for (char[] r : walls) Arrays.fill(r, 'X');
        // A fixed seed makes every run produce the same maze.
        Random rnd = new Random(seed);
        boolean[][] seen = new boolean[ch][cw];
        ArrayDeque<int[]> stack = new ArrayDeque<>();
        stack.push(new int[]{0, 0});
        seen[0][0] = true;
        walls[1][1] = '.';
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        // Depth-first carving with an explicit stack. The top cell picks a random unvisited
        // neighbour, removes the wall between them and pushes that neighbour; a cell with no
        // unvisited neighbour left is popped. Each cell is marked seen and linked exactly once, so
        // every cell is reached and the passages form a tree with one path between any two cells.
        while (!stack.isEmpty()) {
            int[] cur = stack.peek();
            List<int[]> opts = new ArrayList<>();
            for (int[] dd : dirs) {
                int nx = cur[0] + dd[0], nz = cur[1] + dd[1];
                if (nx >= 0 && nz >= 0 && nx < cw && nz < ch && !seen[nz][nx])
                    opts.add(new int[]{nx, nz, dd[0], dd[1]});
            }
            if (opts.isEmpty()) { stack.pop(); continue; }
            int[] n = opts.get(rnd.nextInt(opts.size()));
            seen[n[1]][n[0]] = true;
            // The wall between two cells lies one step from cur's centre in the direction of the
            // move. From cell (0,0) moving +x, this clears walls[1][2].
            walls[cur[1] * 2 + 1 + n[3]][cur[0] * 2 + 1 + n[2]] = '.';
            walls[n[1] * 2 + 1][n[0] * 2 + 1] = '.';
            stack.push(new int[]{n[0], n[1]});
        }
        // Four layers: floor, walls two high, and one layer of air above them.
        Grid g = new Grid(w, 4, d);
        for (int z = 0; z < d; z++)
            for (int x = 0; x < w; x++) {
                g.put(x, 0, z, '#');
                if (walls[z][x] == 'X') { g.put(x, 1, z, 'X').put(x, 2, z, 'X'); }
            }
        // S is placed at cell (0,0) and T at cell (cw-1, ch-1), both at y 1, e.g. (15, 1, 15) for
        // 8×8.
        return g.put(1, 1, 1, 'S').put(w - 2, 1, d - 2, 'T');
    }
}
