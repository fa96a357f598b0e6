package com.alvidor.alife.route;

import com.alvidor.AlviDor;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.RoadNetwork;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

/**
 * Карта проходимости местности, построенная по тому же опросу рельефа, что и сеть дорог.
 *
 * ─── Куда ступить ───
 * Ячейка 32 м собирает 2×2 сэмпла опроса. Проходимые ячейки, соединённые по восьми
 * направлениям, образуют области связности, по которым проверяется достижимость.
 *
 * ─── Чем покрыто моделью ───
 * Класс ячейки выводится из биома, доли ячеек ниже уровня воды, минимальной высоты и
 * крутизны. Дороги и тропы кладутся поверх классификации по сегментам сети дорог.
 */
public final class TravelGrid {
    public static final int CELL = 32; // ячейка — 2×2 сэмпла опроса
    /** Ячеек на сторону; ячейка 0 — угол мира с наименьшими X и Z, origin — его координата. */
    final int n;
    final int origin;
    /** Класс по ячейкам, строкой. */
    final byte[] cls;
    /** Компонента связности для проходимой ячейки, иначе −1. */
    final int[] comp;

    TravelGrid(int n, int origin, byte[] cls) {
        if (cls.length != n * n) throw new IllegalArgumentException("сетка " + n + "×" + n);
        this.n = n;
        this.origin = origin;
        this.cls = cls;
        this.comp = components(n, cls);
    }

    /** Сетка из текстовых строк классов. */
    static TravelGrid of(int origin, String... rows) {
        int n = rows.length;
        byte[] c = new byte[n * n];
        for (int j = 0; j < n; j++) {
            if (rows[j].length() != n) throw new IllegalArgumentException("сетка не квадратная: строка " + j);
            for (int i = 0; i < n; i++) c[j * n + i] = (byte) fromLetter(rows[j].charAt(i)).ordinal();
        }
        return new TravelGrid(n, origin, c);
    }

    private static Terrain fromLetter(char ch) {
        for (Terrain t : Terrain.values()) if (letter(t) == ch) return t;
        throw new IllegalArgumentException("нет класса '" + ch + "'");
    }

    static char letter(Terrain t) {
        return switch (t) {
            case ROAD -> '=';
            case TRACK -> '-';
            case PLAIN -> '.';
            case SAND -> ':';
            case ROUGH -> 'f';
            case SWAMP -> 's';
            case STEEP -> '^';
            case SHALLOW -> '~';
            case DEEP -> 'w';
            case CLIFF -> '#';
            case SEA -> 'O';
        };
    }

    public int size() {
        return n;
    }

    public int origin() {
        return origin;
    }

    public byte[] classes() {
        // A copy is returned because comp is computed once from cls in the constructor, and edits
        // to the shared array would leave the two out of step.
        return cls.clone();
    }

    int cellOf(double v) {
        // Floor rather than a cast, so a point just west of origin gives cell −1 and falls outside
        // instead of landing in cell 0.
        return (int) Math.floor((v - origin) / CELL);
    }

    boolean inside(int i, int j) {
        return i >= 0 && j >= 0 && i < n && j < n;
    }

    /** Центр ячейки — мировая координата. */
    double centre(int c) {
        // For example, cell 0 has its centre at origin + 16.
        return origin + c * (double) CELL + CELL / 2.0;
    }

    /** Класс ячейки; вне мира — море. */
    Terrain at(int i, int j) {
        return inside(i, j) ? Terrain.of(cls[j * n + i]) : Terrain.SEA;
    }

    /** Индекс ячейки под точкой либо −1 вне мира. */
    public int cellIndex(double x, double z) {
        int i = cellOf(x);
        int j = cellOf(z);
        return inside(i, j) ? j * n + i : -1;
    }

    /** Класс под точкой мира. */
    public Terrain at(double x, double z) {
        return at(cellOf(x), cellOf(z));
    }

    // ─── проходимость: куда можно ступить ───

    /**
     * Можно ли шагнуть из ячейки (i,j) в направлении d. Для диагонали обе ортогональные
     * соседние ячейки тоже должны быть проходимы: угол не срезается.
     */
    static boolean canStep(int n, byte[] cls, int i, int j, int d) {
        int a = i + DI[d], b = j + DJ[d];
        if (a < 0 || b < 0 || a >= n || b >= n || !Terrain.of(cls[b * n + a]).passable()) return false;
        if (d < 4) return true;
        // Diagonal step: the two cells beside the corner are (a,j) and (i,b).
        return Terrain.of(cls[j * n + a]).passable() && Terrain.of(cls[b * n + i]).passable();
    }

    /**
     * Компоненты связности проходимых ячеек: обход в ширину по шагам {@link #canStep}.
     */
    private static int[] components(int n, byte[] cls) {
        int[] comp = new int[n * n];
        Arrays.fill(comp, -1);
        int[] queue = new int[n * n];
        int next = 0;
        for (int s = 0; s < comp.length; s++) {
            if (comp[s] >= 0 || !Terrain.of(cls[s]).passable()) continue;
            int head = 0, tail = 0;
            queue[tail++] = s;
            // Cells are marked when queued, not when taken off, so each is queued at most once and
            // a queue of n·n entries is enough.
            comp[s] = next;
            while (head < tail) {
                int c = queue[head++], i = c % n, j = c / n;
                for (int d = 0; d < 8; d++) {
                    if (!canStep(n, cls, i, j, d)) continue;
                    int m = (j + DJ[d]) * n + i + DI[d];
                    if (comp[m] < 0) {
                        comp[m] = next;
                        queue[tail++] = m;
                    }
                }
            }
            // Components are numbered 0, 1, 2… without gaps, which lets componentCount take the
            // maximum plus one.
            next++;
        }
        return comp;
    }

    /** Радиус поиска проходимой ячейки около точки, в ячейках. */
    static final int SNAP = 4;

    /** Ближайшая проходимая ячейка в радиусе r от (i,j), −1 если нет. */
    int nearestPassable(int i, int j, int r) {
        int best = -1;
        long bd = Long.MAX_VALUE;
        for (int dj = -r; dj <= r; dj++)
            for (int di = -r; di <= r; di++) {
                int a = i + di, b = j + dj;
                if (!inside(a, b) || !Terrain.of(cls[b * n + a]).passable()) continue;
                long d = (long) di * di + (long) dj * dj;
                // Strict comparison keeps the first of several equally near cells, meaning the one
                // with the lowest row, then the lowest column.
                if (d < bd) {
                    bd = d;
                    best = b * n + a;
                }
            }
        return best;
    }

    /**
     * Лежат ли обе точки в одной области связности. Точки привязываются к ближайшей
     * проходимой ячейке в радиусе {@link #SNAP}.
     */
    public boolean reachable(double x0, double z0, double x1, double z1) {
        int a = nearestPassable(cellOf(x0), cellOf(z0), SNAP);
        int b = nearestPassable(cellOf(x1), cellOf(z1), SNAP);
        // Unreachable when either point has no passable cell within SNAP cells (128 m).
        return a >= 0 && b >= 0 && comp[a] == comp[b];
    }

    // ─── сводка и постройка ───

    /** Число ячеек каждого класса. */
    public int[] histogram() {
        int[] h = new int[Terrain.values().length];
        for (byte b : cls) h[b]++;
        return h;
    }

    /**
     * canStep treats d < 4 as orthogonal, so the first four entries must stay the orthogonal ones.
     */
    static final int[] DI = {1, -1, 0, 0, 1, 1, -1, -1}; // 0..3 — ортогонально, 4..7 — диагонали
    static final int[] DJ = {0, 0, 1, -1, 1, -1, 1, -1};

    private record Built(long seed, TravelGrid grid) {
    }

    private static volatile Built BUILT;
    private static final AtomicBoolean BUILDING = new AtomicBoolean();

    /**
     * Сетка для посева, если она уже построена. Иначе, когда опрос рельефа и дороги готовы
     * и постройка ещё не идёт, запускает её в фоновом потоке и возвращает null.
     */
    @Nullable
    public static TravelGrid ifReady(long seed, KenshiTerrainDensityFunction tdf) {
        var b = BUILT;
        // Seed and grid sit in one record behind a volatile field, so a reader never pairs a grid
        // with the wrong seed. A different seed starts a rebuild.
        if (b != null && b.seed == seed) return b.grid;
        var s = RoadNetwork.surveyIfReady(seed, tdf);
        var roads = RoadNetwork.segmentsIfReady(seed);
        // Only one build runs at a time. While a build for an old seed is running, a new seed
        // waits until it ends.
        if (s != null && roads != null && BUILDING.compareAndSet(false, true)) {
            Thread t = new Thread(() -> {
                try {
                    long t0 = System.nanoTime();
                    TravelGrid g = fromSurvey(s, roads);
                    BUILT = new Built(seed, g);
                    AlviDor.LOGGER.info("[Travel] сетка местности {}×{} за {} мс, областей связности: {}",
                            g.n, g.n, (System.nanoTime() - t0) / 1_000_000, g.componentCount());
                } catch (Throwable th) {
                    AlviDor.LOGGER.error("[Travel] сетка местности не собралась", th);
                } finally {
                    // Reset even after a failure, so the next call tries again.
                    BUILDING.set(false);
                }
            }, "Kenshi-TravelGrid-Build");
            // Daemon thread, so an unfinished build does not keep the JVM alive.
            t.setDaemon(true);
            t.start();
        }
        // Null even when a build was just started. Callers are expected to ask again later.
        return null;
    }

    /** Число областей связности. */
    int componentCount() {
        int m = -1;
        for (int c : comp) m = Math.max(m, c);
        return m + 1;
    }

    /** Компонента точки мира; −1, если рядом нет проходимой ячейки. */
    public int componentAt(double x, double z) {
        int c = nearestPassable(cellOf(x), cellOf(z), SNAP);
        return c < 0 ? -1 : comp[c];
    }

    /**
     * 2×2 сэмпла опроса → одна ячейка 32 м. Дороги и тропы кладутся поверх классификации
     * по сегментам {@link RoadNetwork}.
     */
    static TravelGrid fromSurvey(RoadNetwork.Survey s, List<RoadNetwork.Seg> roads) {
        final int sub = 2; // сэмплов опроса на сторону ячейки
        final int sn = RoadNetwork.N;
        final int n = sn / sub;
        final int[][] h = s.h();
        final var biomes = KenshiBiomeType.values();
        final byte[] cls = new byte[n * n];
        // Sized for sub × sub = 4 samples. It must grow if sub changes.
        final double[] g = new double[4];
        for (int cj = 0; cj < n; cj++)
            for (int ci = 0; ci < n; ci++) {
                int wet = 0, minH = Integer.MAX_VALUE, k = 0;
                for (int dj = 0; dj < sub; dj++)
                    for (int di = 0; di < sub; di++) {
                        int i = ci * sub + di, j = cj * sub + dj;
                        int hv = h[j][i];
                        // A sample below height 64 counts as under water.
                        if (hv < 64) wet++;
                        minH = Math.min(minH, hv);
                        int dx = Math.abs(h[j][Math.min(sn - 1, i + 1)] - hv),
                                dz = Math.abs(h[Math.min(sn - 1, j + 1)][i] - hv);
                        // Samples are 16 m apart, so dx/16 is rise over run: 8 blocks of rise
                        // gives 0.5. At the last row or column the neighbour is clamped to the
                        // sample itself and contributes 0.
                        g[k++] = Math.max(Math.max(dx, dz) / 16.0, s.spread()[j][i] / 10.0);
                    }
                java.util.Arrays.sort(g);
                // вторая по величине крутизна: один крутой сэмпл не делает ячейку крутой
                double grade = g[g.length - 2];
                // The biome comes only from the cell's first sample, the one with the lowest x and
                // z.
                var b = biomes[s.biome()[cj * sub][ci * sub]];
                // This scales the wet count to quarters. With sub = 2 it equals wet, so 3 wet
                // samples give 3.
                cls[cj * n + ci] = (byte) Terrain.classify(b, wet * 4 / (sub * sub), minH, grade).ordinal();
            }
        // Дорога/тропа поверх классификации.
        int origin = -RoadNetwork.HALF;
        for (var r : roads) {
            Terrain t = r.abandoned() ? Terrain.TRACK : Terrain.ROAD;
            double len = Math.hypot(r.x2() - r.x1(), r.z2() - r.z1());
            // One point every 8 m, a quarter of a cell, so no cell along a segment is skipped. A
            // 100 m segment gives 13 steps and 14 points. A zero-length segment still marks its
            // endpoint.
            int steps = Math.max(1, (int) Math.ceil(len / (CELL / 4.0)));
            for (int q = 0; q <= steps; q++) {
                double x = r.x1() + (r.x2() - r.x1()) * q / (double) steps;
                double z = r.z1() + (r.z2() - r.z1()) * q / (double) steps;
                int i = (int) Math.floor((x - origin) / CELL), j = (int) Math.floor((z - origin) / CELL);
                if (i < 0 || j < 0 || i >= n || j >= n) continue;
                int c = j * n + i;
                if (t == Terrain.TRACK && cls[c] == Terrain.ROAD.ordinal()) continue; // тропа не затирает дорогу
                cls[c] = (byte) t.ordinal();
            }
        }
        return new TravelGrid(n, origin, cls);
    }
}
