package com.alvidor.gametest.path;

import com.alvidor.entity.ai.path.JumpCatalogue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Паркур-поле: несколько независимых маршрутов растущей сложности,
 * проложенных рядом по z между двумя платформами.
 */
public final class ParkourField {
    private ParkourField() {}

    /** Длина по x: 8 платформа + 56 поле + 8 платформа. */
    public static final int PLAT = 8, FIELD = 56;
    /** Маршрутов рядом. */
    public static final int ROUTES = 5;
    /** Ширина полосы каждого маршрута. */
    public static final int RW = 3;
    /** Отступ между маршрутами по z. */
    public static final int PITCH = 6;
    /** Высота комнаты. */
    public static final int H = 28;
    /** Уровень этажа. */
    public static final int TOP = 15;
    /** Допустимые высоты пола маршрута. */
    private static final int HMIN = 6, HMAX = 19;

    /** Готовое поле для фикстуры: сетка + описание маршрутов для отладки. */
    public record Field(String[][] layers, int sx, int sz, List<String> routes) {}

    /** Строит поле. seed → те же маршруты. */
    public static Field make(long seed) {
        // With these constants, sx = 8+56+8 = 72 and sz = 3*6+13 = 31. The last route (i=4) starts
        // at z0 = 25 and occupies z 25..27.
        int sx = PLAT + FIELD + PLAT, sz = 3 * PITCH + 13;
        PathCourses.Grid g = PathCourses.Grid.empty(sx, H, sz);
        // Этаж под двумя платформами (x=0..7, x=64..71 — на всю ширину по z).
        for (int x = 0; x < PLAT; x++) for (int z = 0; z < sz; z++) for (int y = TOP - 3; y < TOP; y++) {
            g.put(x, y, z, '#');
            g.put(sx - 1 - x, y, z, '#');
        }
        // One Random serves every route and then the links, in a fixed order. The same seed
        // repeats the field only while the order of calls stays the same.
        Random r = new Random(seed);
        List<String> desc = new ArrayList<>();
        for (int i = 0; i < ROUTES; i++) {
            // z0 = 1, 7, 13, 19, 25: bands 3 wide with a 3-cell gap between them.
            int z0 = 1 + i * PITCH;
            Route rt = new Route(g, r, z0, i);
            rt.build(PLAT, PLAT + FIELD);
            desc.add((i + 1) + ": " + String.join(", ", rt.names));
        }
        links(g, r, sz);
        return new Field(g.layers(), sx, sz, desc);
    }

    /** Перемычки между соседними маршрутами на одной высоте, до двух на пару. */
    private static void links(PathCourses.Grid g, Random r, int sz) {
        for (int i = 0; i + 1 < ROUTES; i++) {
            // For i=0, za=3 is the last cell of band 0 and zb=7 is the first of band 1, so the
            // bridge fills z 4..6.
            int za = 1 + i * PITCH + RW - 1, zb = 1 + (i + 1) * PITCH; // края соседних полос
            int made = 0;
            // Each pair gets at most 40 tries and at most 2 bridges, and may get none.
            for (int tries = 0; tries < 40 && made < 2; tries++) {
                // x falls in 11..60, keeping clear of both platforms.
                int x = PLAT + 3 + r.nextInt(FIELD - 6);
                int ha = g.top(x, za), hb = g.top(x, zb);
                // Both edges must have equal, nonzero levels and a '#' under them. The grid is
                // indexed [y][z][x].
                if (ha == 0 || ha != hb || g.c[ha - 1][za][x] != '#' || g.c[hb - 1][zb][x] != '#') continue;
                boolean free = true;
                // Layers ha-1..ha+1 across the gap must all be air, so the bridge and the two
                // cells above it cut through nothing.
                for (int z = za + 1; z < zb && free; z++)
                    for (int y = ha - 1; y < ha + 2; y++) if (g.c[y][z][x] != '.') { free = false; break; }
                if (!free) continue;
                for (int z = za + 1; z < zb; z++) g.put(x, ha - 1, z, '#');
                made++;
            }
        }
    }

    /** Каталог прыжков для тела 0.6×1.95. */
    private static JumpCatalogue body() {
        return JumpCatalogue.forSpeed(Math.sqrt(0.12999999108910562), 0.6, 1.95);
    }

    /** Лепка заданной сложности. Уровень — индекс маршрута: чем дальше, труднее. */
    private static final class Route {
        final PathCourses.Grid g; final Random r;
        final int z0; final int diff; final List<String> names = new ArrayList<>();
        /**
         * x is the next column to fill and h is the current walking level.
         */
        int x, h = TOP;
        Route(PathCourses.Grid g, Random r, int z0, int diff) { this.g = g; this.r = r; this.z0 = z0; this.diff = diff; }
        int zc() { return z0 + 1; }          // центр полосы
        int pick(int lo, int hi) { return lo + r.nextInt(hi - lo + 1); }

        /**
         * Lays a block under level top across the full band width at column x+i, without moving x.
         */
        void floor(int i, int top) { for (int z = z0; z < z0 + RW; z++) g.put(x + i, top - 1, z, '#'); }
        void flat(int n) { for (int i = 0; i < n; i++) floor(i, h); x += n; }

        /** Маршрут от from до to: модули по сложности, затем выравнивание на TOP
         *  и ровный пол до конца. */
        void build(int from, int to) {
            x = from;
            flat(2);
            // Модули, пока до конца больше 20 клеток.
            while (x < to - 20) module();
            if (h < TOP) climbTo(TOP);
            else if (h > TOP) {                // соскок на TOP
                // The skipped column has no floor, so the route drops from h to TOP across a
                // one-column hole.
                flat(1); x++; h = TOP; flat(1);
                names.add("соскок");
            }
            while (x < to) flat(1);
        }

        /** Подъём до top: до 3 клеток — ступенями, выше — лестницей. */
        void climbTo(int top) {
            int k = top - h;
            // k here is always at least 1 because h < TOP. Rises above 3 become a ladder.
            if (k <= 3) steps(k, true); else ladder(k);
        }

        /** Случайный модуль по сложности маршрута. */
        void module() {
            // Thresholds are cumulative. For diff 0 the shares are 25% stairs, 20% door, 20% gate,
            // 20% trapdoors and 15% steps. default handles diff 4.
            int roll = r.nextInt(100);
            switch (diff) {
                case 0 -> {
                    if (roll < 25) stairs();
                    else if (roll < 45) door();
                    else if (roll < 65) gate();
                    else if (roll < 85) trapdoors();
                    else steps(pick(1, 3), r.nextBoolean());
                }
                case 1 -> {
                    if (roll < 30) gap(2);
                    else if (roll < 50) ladderUpOrDrop();
                    else if (roll < 65) gate();
                    else if (roll < 80) trapdoors();
                    else stairs();
                }
                case 2 -> {
                    if (roll < 35) gap(3);
                    else if (roll < 60) pillars();
                    else if (roll < 80) ladderUpOrDrop();
                    else door();
                }
                case 3 -> {
                    if (roll < 35) pillars();
                    else if (roll < 60) gap(3);
                    else if (roll < 80) ceilingGap();   // проход под низким потолком
                    else ladderUpOrDrop();
                }
                default -> {
                    if (roll < 45) pillars();
                    else if (roll < 75) gap(3);
                    else ladderUpOrDrop();
                }
            }
        }

        /** Ступени на k клеток вверх или вниз в пределах HMIN..HMAX. */
        void steps(int k, boolean up) {
            // The range 6..19 is wider than 2·k for k ≤ 3, so the two checks never fail together.
            if (up && h + k > HMAX) up = false;
            if (!up && h - k < HMIN) up = true;
            // Each column rises or falls by one, so the first column already differs from h.
            for (int i = 0; i < k; i++) floor(i, up ? h + i + 1 : h - i - 1);
            h = up ? h + k : h - k;
            x += k;
            flat(1);
            names.add(up ? "ступени вверх" : "ступени вниз");
        }

        /** Марш из ступенек-блоков на 2–3 клетки вверх или вниз. */
        void stairs() {
            int k = pick(2, 3);
            boolean up = h + k <= HMAX && (h - k < HMIN || r.nextBoolean());
            for (int i = 0; i < k; i++) {
                // Going up, a stair block sits on level h+i. Going down, the floor is laid at
                // h-i-1.
                int top = up ? h + i : h - i - 1;
                for (int z = z0; z < z0 + RW; z++) { g.put(x + i, top - 1, z, '#'); g.put(x + i, top, z, up ? '>' : '<'); }
            }
            h = up ? h + k : h - k;
            x += k;
            flat(1);
            names.add("марш");
        }

        /** Стена поперёк полосы с дверью посередине. */
        void door() {
            flat(1);
            floor(0, h);
            for (int z = z0; z < z0 + RW; z++) for (int y = h; y < h + 3; y++) g.put(x, y, z, 'X');
            // The wall is 3 high. The door takes h and h+1 at the centre, and h+2 stays wall.
            g.put(x, h, zc(), 'D'); g.put(x, h + 1, zc(), '.');
            x++;
            flat(1);
            names.add("дверь");
        }

        /** Забор поперёк полосы с одной калиткой в случайном месте. */
        void gate() {
            flat(1);
            floor(0, h);
            int gz = z0 + r.nextInt(RW);
            for (int z = z0; z < z0 + RW; z++) g.put(x, h, z, z == gz ? 'Q' : 'f');
            x++;
            flat(1);
            names.add("калитка");
        }

        /** Пол из люков на 2–4 клетки. */
        void trapdoors() {
            int n = pick(2, 4);
            // The trapdoors replace the floor block, and nothing solid lies beneath them.
            for (int i = 0; i < n; i++) for (int z = z0; z < z0 + RW; z++) g.put(x + i, h - 1, z, 'h');
            x += n;
            flat(1);
            names.add("люки");
        }

        /** Провал шириной до maxW с перепадом −2..+1, если каталог прыжков
         *  подтверждает прямой прыжок с разбегом не больше 2. */
        void gap(int maxW) {
            JumpCatalogue cat = body();
            List<int[]> ok = new ArrayList<>();
            for (int w = 1; w <= maxW; w++)
                for (int dy = -2; dy <= 1; dy++) {
                    if (h + dy < HMIN || h + dy > HMAX) continue;
                    // The landing is w+1 columns from the takeoff, across w empty ones. Only
                    // straight jumps (dir 0) with a run-up of at most 2 count.
                    JumpCatalogue.Jump[] js = cat.at(w + 1, dy, 0);
                    if (js != null) for (JumpCatalogue.Jump j : js) if (j.runup() <= 2 && j.dir() == 0) {
                        ok.add(new int[]{w, dy});
                        break;
                    }
                }
            // If no jump fits, the module is just 2 cells of floor.
            if (ok.isEmpty()) { flat(2); return; }
            int[] c = ok.get(r.nextInt(ok.size()));
            flat(2);            // разбег и приземление — по две клетки
            x += c[0];
            h += c[1];
            flat(2);
            // dy > 0 can only be +1. A negative dy carries its own sign, as in "провал 3-2".
            names.add("провал " + c[0] + (c[1] > 0 ? "+1" : c[1] < 0 ? "" + c[1] : ""));
        }

        /** Соскок вниз на 2–3 клетки (только с высоты не ниже TOP) или подъём лестницей. */
        void ladderUpOrDrop() {
            // A drop is allowed only from TOP or higher and only if 3 levels down stays at or
            // above HMIN.
            if (h >= TOP && h - 3 >= HMIN && r.nextBoolean()) {
                int k = pick(2, 3);
                flat(1);
                h -= k;
                flat(2);
                names.add("соскок " + k);
            } else {
                // The height is capped at HMAX-h. Below 2, ladder() lays plain floor instead.
                ladder(Math.min(pick(3, 5), HMAX - h));
            }
        }

        /** Лестница высотой k у стены; ниже 2 — просто ровный пол. */
        void ladder(int k) {
            if (k < 2) { flat(2); return; }
            floor(0, h);
            // The wall at x+1 rises to h+k-1, so the new level is h+k. The ladder sits at the
            // centre cell of column x.
            for (int z = z0; z < z0 + RW; z++) for (int y = h - 1; y < h + k; y++) g.put(x + 1, y, z, '#');
            for (int y = h; y < h + k; y++) g.put(x, y, zc(), 'k');
            h += k;
            x += 2;
            flat(2);
            names.add("лестница " + k);
        }

        /** Прыжки по 3–5 колоннам в пределах полосы; с колонны — без разбега. */
        void pillars() {
            JumpCatalogue cat = body();
            flat(2);
            int z = zc();
            boolean fromPillar = false;
            int n = pick(3, 5), made = 0;
            for (int p = 0; p < n; p++) {
                List<int[]> ok = new ArrayList<>();
                // Each candidate is 2–3 columns ahead, moves −1..1 in z and −1..1 in level, and
                // stays inside the band and HMIN..HMAX.
                for (int step = 2; step <= 3; step++) for (int dz = -1; dz <= 1; dz++) for (int dh = -1; dh <= 1; dh++) {
                    int nz = z + dz, nh = h + dh;
                    if (nz < z0 || nz >= z0 + RW || nh < HMIN || nh > HMAX) continue;
                    JumpCatalogue.Jump[] js = cat.at(step, dh, dz);
                    if (js != null) for (JumpCatalogue.Jump j : js)
                        if (fromPillar ? j.runup() == 0 : j.runup() <= 2) {
                            ok.add(new int[]{step, nz, nh});
                            break;
                        }
                }
                if (ok.isEmpty()) break;
                int[] c = ok.get(r.nextInt(ok.size()));
                // Together with x++ below, each pillar advances x by exactly step.
                x += c[0] - 1;
                z = c[1];
                h = c[2];
                g.put(x, h - 1, z, '#');   // колонна — один блок
                x++;
                fromPillar = true;
                made++;
            }
            // One empty column separates the last pillar from the landing floor.
            x++;
            flat(2);
            names.add("колонны ×" + made);
        }

        /** Потолок на h+3 над шестью клетками, в полу под ним одна дыра. */
        void ceilingGap() {
            for (int i = 0; i < 6; i++) {
                if (i != 2) floor(i, h);   // дыра в полу
                for (int z = z0; z < z0 + RW; z++) g.put(x + i, h + 3, z, 'X');  // воздух h..h+2
            }
            x += 6;
            flat(1);
            names.add("потолок");
        }
    }
}
