package com.alvidor.alife;

import com.alvidor.AlviDor;
import com.alvidor.alife.agent.March;
import com.alvidor.alife.agent.Member;
import com.alvidor.alife.agent.Roster;
import com.alvidor.alife.route.PathFinder;
import com.alvidor.alife.route.Terrain;
import com.alvidor.alife.route.TravelGrid;
import com.alvidor.command.MobTypes;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntPredicate;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;

/**
 * Пути отрядов по сетке местности. Поиск идёт в отдельном потоке, готовые пути
 * копятся в кэше; пока путь ищется, вызывающий получает null.
 */
public final class Routes {
    /** шаг сетки путей, в блоках. */
    static final int CELL = 32;

    /** сколько путей хранит кэш — давно не спрошенные вытесняются. */
    private static final int CACHE_MAX = 512;
    /** сколько поисков может ждать в очереди; сверх этого вызов возвращает null. */
    private static final int MAX_IN_FLIGHT = 64;
    /** сколько тиков ждать сетку местности, прежде чем идти по прямой. */
    private static final long GRID_GIVE_UP_TICKS = 2400L;

    private Routes() {
    }

    /**
     * The map is in access order, so a get counts as use, and once the size passes CACHE_MAX the
     * entry asked for least recently is evicted.
     */
    private static final Map<Long, PathFinder.Path> CACHE = new LinkedHashMap<>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, PathFinder.Path> e) {
            return size() > CACHE_MAX;
        }
    };
    private static final Map<Long, CompletableFuture<PathFinder.Path>> PENDING = new HashMap<>();
    /** сид мира, для которого набраны кэш и очередь. */
    private static long cacheSeed = Long.MIN_VALUE;
    /** тик, с которого ждём сетку местности. */
    private static long gridWaitSince = Long.MIN_VALUE;

    /** счётчики для сводки. */
    static long hits, searches, worstNanos, totalNanos;

    /** один фоновый поток на все поиски. */
    private static final ExecutorService SEARCH = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Kenshi-Routes");
        // A daemon thread does not keep the JVM running at shutdown.
        t.setDaemon(true);
        return t;
    });

    /**
     * Путь для того, кто может идти вплавь. Пока путь ищется в фоне — null.
     */
    @Nullable
    public static March between(ServerLevel level, double x0, double z0, double x1, double z1) {
        // This overload always swims, whatever the caller's party is made of.
        return between(level, x0, z0, x1, z1, Terrain.Walker.SWIM);
    }

    /**
     * Путь по проходимости отряда: отряд из одних роботов идёт по дну, прочие — вплавь.
     */
    @Nullable
    public static March between(ServerLevel level, Roster roster, double x0, double z0, double x1, double z1) {
        return between(level, x0, z0, x1, z1, walker(roster));
    }

    @Nullable
    public static March between(ServerLevel level, double x0, double z0, double x1, double z1, Terrain.Walker w) {
        return find(level, x0, z0, x1, z1, w, key(x0, z0, x1, z1, w), null);
    }

    /**
     * Путь в обход кругов {@code circles} — (x, z, радиус). Круг, в котором лежит цель,
     * не обходится; круг, в котором стоит старт, сужается до старта.
     */
    @Nullable
    public static March around(ServerLevel level, Roster roster,
            double x0, double z0, double x1, double z1, List<double[]> circles) {
        Terrain.Walker w = walker(roster);
        TravelGrid grid = grid(level);
        Set<Integer> ring = new HashSet<>();
        long sig = 0;
        if (grid != null) {
            for (double[] cr : circles) {
                double ax = cr[0], az = cr[1], ar = cr[2];
                if ((x1 - ax) * (x1 - ax) + (z1 - az) * (z1 - az) <= ar * ar) continue; // цель внутри круга
                double ds = Math.sqrt((x0 - ax) * (x0 - ax) + (z0 - az) * (z0 - az));
                // When the start is inside a circle, the radius shrinks to leave the start 16
                // blocks outside it. For example, a start 40 blocks from the centre of a 100-block
                // circle gives a radius of 24.
                if (ds <= ar) ar = ds - 16; // старт внутри круга — сужаем круг
                if (ar < 16) continue;
                // Mixes every closed circle into sig, so each set of circles gets its own cache
                // entry rather than the plain path's entry.
                sig = sig * 31 + (cell(ax) * 73856093L ^ cell(az) * 19349663L ^ (long) ar);
                // Samples the bounding square at cell steps and keeps only the points inside the
                // circle.
                for (double x = ax - ar; x <= ax + ar; x += CELL) {
                    for (double z = az - ar; z <= az + ar; z += CELL) {
                        if ((x - ax) * (x - ax) + (z - az) * (z - az) > ar * ar) continue;
                        // Cells within 48 blocks of the start stay open so the search has a way
                        // out of the start.
                        if ((x - x0) * (x - x0) + (z - z0) * (z - z0) < 48 * 48) continue;
                        int c = grid.cellIndex(x, z);
                        if (c >= 0) ring.add(c);
                    }
                }
            }
        }
        // закрывать нечего — обычный путь.
        if (ring.isEmpty()) return between(level, x0, z0, x1, z1, w);
        return find(level, x0, z0, x1, z1, w,
                key(x0, z0, x1, z1, w) * 31 + sig, ring::contains);
    }

    @Nullable
    private static March find(ServerLevel level, double x0, double z0, double x1, double z1,
                              Terrain.Walker w, long key, @Nullable IntPredicate avoid) {
        // другой мир — пути и метки от прежнего не годятся.
        if (cacheSeed != level.m_7328_()) {
            CACHE.clear();
            PENDING.clear();
            BAD.clear();
            cacheSeed = level.m_7328_();
            gridWaitSince = Long.MIN_VALUE;
        }
        PathFinder.Path p = CACHE.get(key);
        if (p != null) {
            hits++;
            return march(p);
        }
        CompletableFuture<PathFinder.Path> job = PENDING.get(key);
        if (job != null) {
            // The search is still running, so the caller gets null and asks again later.
            if (!job.isDone()) return null;
            PENDING.remove(key);
            // The value is null only when search threw. The march then goes in a straight line,
            // and since the key is already out of PENDING and nothing is cached, the next call
            // starts a new search.
            p = job.getNow(null);
            if (p == null) return March.straight(x0, z0, x1, z1);
            CACHE.put(key, p);
            return march(p);
        }
        TravelGrid grid = grid(level);
        if (grid == null) {
            // сетки ещё нет: ждём, а после срока идём по прямой.
            long now = level.m_46467_();
            // The wait start is set on the first call without a grid and is not cleared here. At
            // 20 ticks per second, 2400 ticks is two minutes.
            if (gridWaitSince == Long.MIN_VALUE) gridWaitSince = now;
            if (now - gridWaitSince < GRID_GIVE_UP_TICKS) return null;
            return March.straight(x0, z0, x1, z1);
        }
        // Finished futures that have not been picked up are dropped once the limit is reached.
        if (PENDING.size() >= MAX_IN_FLIGHT) PENDING.values().removeIf(CompletableFuture::isDone);
        if (PENDING.size() >= MAX_IN_FLIGHT) return null;
        // к обходу добавляются клетки, помеченные плохими.
        final IntPredicate stuck = badSnapshot(w, level.m_46467_());
        IntPredicate bad = avoid == null ? stuck
                : stuck == null ? avoid : avoid.or(stuck);
        PENDING.put(key, CompletableFuture.supplyAsync(
                () -> search(grid, x0, z0, x1, z1, w, bad), SEARCH));
        return null;
    }

    /** плохие клетки по роду ходока: номер клетки → тик, до которого метка действует. */
    private static final Map<Terrain.Walker, Map<Integer, Long>> BAD = new EnumMap<>(Terrain.Walker.class);

    /** пометить клетку под точкой плохой до тика {@code until}. */
    public static void markBad(ServerLevel level, double x, double z, Terrain.Walker w, long until) {
        TravelGrid grid = grid(level);
        if (grid == null) return;
        int c = grid.cellIndex(x, z);
        if (c < 0) return;
        Map<Integer, Long> m = BAD.computeIfAbsent(w, k -> new HashMap<>());
        long now = level.m_46467_();
        // Only the marks of this walker are pruned.
        m.values().removeIf(t -> t <= now);
        m.put(c, until);
        // пути в кэше и в очереди могли вести через эту клетку.
        CACHE.clear();
        PENDING.values().forEach(f -> f.cancel(false));
        PENDING.clear();
        AlviDor.LOGGER.info("[Routes] клетка у {},{} помечена плохой для {} (тела застряли)",
                (int) x, (int) z, w);
    }

    /** копия действующих меток или null, если их нет. */
    @Nullable
    private static IntPredicate badSnapshot(Terrain.Walker w, long now) {
        Map<Integer, Long> m = BAD.get(w);
        if (m == null) return null;
        // Marks whose tick has passed are dropped here and in markBad. There is no other cleanup.
        m.values().removeIf(t -> t <= now);
        if (m.isEmpty()) return null;
        // The cells are copied so the background search sees a fixed set while this map keeps
        // changing.
        Set<Integer> cells = Set.copyOf(m.keySet());
        return cells::contains;
    }

    /** сколько пометок ещё стоит — для сводки. */
    static int badCount(long now) {
        int n = 0;
        for (Map<Integer, Long> m : BAD.values())
            for (long t : m.values()) if (t > now) n++;
        return n;
    }

    private static March march(PathFinder.Path p) {
        return new March(p.xs(), p.zs(), p.mult());
    }

    @Nullable
    private static PathFinder.Path search(TravelGrid grid, double x0, double z0, double x1, double z1,
                                          Terrain.Walker w, @Nullable IntPredicate bad) {
        try {
            long t0 = System.nanoTime();
            PathFinder.Path p = PathFinder.find(grid, x0, z0, x1, z1, w, bad);
            long dt = System.nanoTime() - t0;
            // Runs on the search thread. These counters are only read by summary.
            searches++;
            totalNanos += dt;
            worstNanos = Math.max(worstNanos, dt);
            if (p.status() != PathFinder.Status.OK) {
                AlviDor.LOGGER.warn("[Routes] {},{} → {},{}: {} ({} точек)",
                        (int) x0, (int) z0, (int) x1, (int) z1,
                        p.status() == PathFinder.Status.UNREACHABLE ? "пути по суше нет — прямая вплавь" : "поиск оборвался по лимиту — частичный путь и прямая",
                        p.xs().length);
            }
            return p;
        } catch (RuntimeException e) {
            AlviDor.LOGGER.error("[Routes] поиск пути {},{} → {},{} упал", (int) x0, (int) z0, (int) x1, (int) z1, e);
            return null;
        }
    }

    /** сетка местности мира, или null, пока её ещё нет. */
    @Nullable
    public static TravelGrid grid(ServerLevel level) {
        KenshiTerrainDensityFunction tdf = WorldSim.tdf();
        return tdf == null ? null : TravelGrid.ifReady(level.m_7328_(), tdf);
    }

    /** местность под точкой; null, пока сетки нет. */
    @Nullable
    static Terrain terrainAt(ServerLevel level, double x, double z) {
        TravelGrid g = grid(level);
        return g == null ? null : g.at(x, z);
    }

    /** достижима ли вторая точка из первой; без сетки — true. */
    public static boolean reachable(ServerLevel level, double x0, double z0, double x1, double z1) {
        TravelGrid g = grid(level);
        return g == null || g.reachable(x0, z0, x1, z1);
    }

    /**
     * Отряд из одних роботов идёт по дну ({@link Terrain.Walker#BOTTOM}), любой другой
     * и пустой — вплавь ({@link Terrain.Walker#SWIM}).
     */
    static Terrain.Walker walker(Roster roster) {
        // An empty roster swims. One non-robot member is enough to make the whole roster swim.
        if (roster.size() == 0) return Terrain.Walker.SWIM;
        for (Member m : roster.view())
            if (!MobTypes.isRobotSpec(m.race())) return Terrain.Walker.SWIM;
        return Terrain.Walker.BOTTOM;
    }

    // =======================================================================
    // Диагностика
    // =======================================================================

    public static List<String> summary(ServerLevel level) {
        final List<String> out = new ArrayList<>();
        final TravelGrid g = grid(level);
        if (g == null) { out.add("сетка местности ещё собирается (ждёт дорожную сеть)"); return out; }
        final int[] h = g.histogram();
        StringBuilder sb = new StringBuilder("местность:");
        for (Terrain t : Terrain.values())
            sb.append(' ').append(t.name().toLowerCase(Locale.ROOT)).append('=').append(h[t.ordinal()]);
        out.add(sb.toString());
        // сколько городов в каждой области связности сетки.
        Map<Integer, Integer> towns = new TreeMap<>();
        final KenshiTerrainDensityFunction tdf = WorldSim.tdf();
        if (tdf != null)
            for (CitySites.City c : CitySites.named(level.m_7328_(), tdf))
                if (c.town()) towns.merge(g.componentAt(c.cx(), c.cz()), 1, Integer::sum);
        out.add("города по областям связности (номер=сколько): " + towns);
        out.add("кэш " + CACHE.size() + "/" + CACHE_MAX + ", в очереди " + PENDING.size()
                + ", попаданий " + hits + ", поисков " + searches
                + (searches == 0 ? "" : String.format(Locale.ROOT, ", среднее %.2f мс, худшее %.2f мс",
                    totalNanos / 1e6 / searches, worstNanos / 1e6)) + ", клеток с меткой «застревают» "
                + badCount(level.m_46467_()));
        return out;
    }

    /**
     * Разовый поиск пути от {@code (x0,z0)} до {@code (x1,z1)}: число точек, длина пути и
     * прямой, время в пути и время самого поиска.
     */
    public static String probe(ServerLevel level, double x0, double z0, double x1, double z1) {
        final TravelGrid g = grid(level);
        if (g == null) return "сетка местности ещё собирается";
        long t0 = System.nanoTime();
        // Runs on the calling thread and bypasses the cache and the bad-cell marks.
        PathFinder.Path p = PathFinder.find(g, x0, z0, x1, z1, Terrain.Walker.SWIM);
        double ms = (System.nanoTime() - t0) / 1e6;
        March m = new March(p.xs(), p.zs(), p.mult());
        double straight = Math.hypot(x1 - x0, z1 - z0);
        return String.format(Locale.ROOT,
                "%s: %d точек, путь %.0f бл. (по прямой %.0f), в пути %d с (по дороге было бы %d с), поиск %.2f мс; здесь — %s",
                p.status(), p.xs().length, m.length(), straight,
                m.etaTicks() / 20, (long) Math.ceil(m.length() / 0.12 / 20), ms,
                g.at(x0, z0).name().toLowerCase(Locale.ROOT));
    }

    /**
     * Замер поиска между {@code pairs} случайными парами городов; пять самых долгих
     * поисков перечисляются по именам.
     */
    public static String bench(ServerLevel level, int pairs, long seed) {
        final TravelGrid g = grid(level);
        final KenshiTerrainDensityFunction tdf = WorldSim.tdf();
        if (g == null || tdf == null) return "сетка местности ещё собирается";
        List<CitySites.City> towns = new ArrayList<>();
        for (var c : CitySites.named(level.m_7328_(), tdf))
            if (c.town()) towns.add(c);
        if (towns.size() < 2) return "городов меньше двух";
        var rng = new Random(seed);
        long total = 0;
        int ok = 0, partial = 0, unreachable = 0;
        double slower = 0;
        Set<String> cut = new TreeSet<>();
        // на каждую пару: время поиска, раскрыто клеток, длина прямой, номер пары
        List<long[]> times = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < pairs; i++) {
            var a = towns.get(rng.nextInt(towns.size()));
            // The same town can be drawn twice. The line > 1 check keeps such pairs out of the
            // ratio.
            var b = towns.get(rng.nextInt(towns.size()));
            long t0 = System.nanoTime();
            PathFinder.Path p = PathFinder.find(g, a.cx(), a.cz(), b.cx(), b.cz(), Terrain.Walker.SWIM);
            long dt = System.nanoTime() - t0;
            total += dt;
            double line = Math.hypot(b.cx() - a.cx(), b.cz() - a.cz());
            // The fourth slot is the pair index into names, so the entry keeps its name after the
            // sort.
            times.add(new long[]{dt, p.expanded(), (long) line, i});
            names.add(a.name() + " → " + b.name());
            switch (p.status()) {
                case OK -> ok++;
                case PARTIAL -> partial++;
                case UNREACHABLE -> { unreachable++; cut.add(a.name() + " ⟂ " + b.name()); }
                default -> { }
            }
            // Gives the ratio of travel time to road time along the straight line, summed here and
            // averaged over the pairs below.
            if (line > 1) slower += new March(p.xs(), p.zs(), p.mult()).etaTicks() * 0.12 / line;
        }
        long maxExpanded = 0;
        for (long[] t : times) maxExpanded = Math.max(maxExpanded, t[1]);
        // Sorted from slowest to fastest, so times.get(0) is the worst search.
        times.sort((x, y) -> Long.compare(y[0], x[0]));
        StringBuilder hot = new StringBuilder();
        for (int q = 0; q < Math.min(5, times.size()); q++)
            hot.append(String.format(Locale.ROOT, "%n  %.2f мс, раскрыто %d, прямая %d бл.: %s",
                    times.get(q)[0] / 1e6, times.get(q)[1], times.get(q)[2], names.get((int) times.get(q)[3])));
        return String.format(Locale.ROOT,
                "%d пар: среднее %.2f мс, худшее %.2f мс, раскрыто до %d клеток; найдено %d, частично %d, недостижимо %d; путь дольше прямой по дороге в %.2f раза",
                pairs, total / 1e6 / pairs, times.get(0)[0] / 1e6, maxExpanded, ok, partial, unreachable, slower / pairs)
            + "\nсамые долгие:" + hot
            + (cut.isEmpty() ? "" : "\nнедостижимые пары: " + cut);
    }

    private static long key(double x0, double z0, double x1, double z1, Terrain.Walker w) {
        // Packs the walker and four cell numbers into one key: bit 63 is set for BOTTOM, x0 keeps
        // 15 bits so it cannot reach that bit, and the other three keep 16 bits each. Cells wrap
        // when masked, so cell -1 becomes 0xFFFF, and cells 65536 apart share a key. All points in
        // the same 32-block cell share one key and so one cached path.
        return (cell(x0) & 0x7FFFL) << 48 | (cell(z0) & 0xFFFFL) << 32
                | (cell(x1) & 0xFFFFL) << 16 | (cell(z1) & 0xFFFFL)
                | (w == Terrain.Walker.BOTTOM ? Long.MIN_VALUE : 0);
    }

    private static long cell(double v) {
        // Rounds toward minus infinity so negative coordinates fall into their own cell. For
        // example, -1 maps to cell -1, 31.9 maps to 0 and 32 maps to 1.
        return Math.floorDiv((long) Math.floor(v), CELL);
    }
}
