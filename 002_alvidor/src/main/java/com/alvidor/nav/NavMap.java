package com.alvidor.nav;

import com.alvidor.AlviDor;
import com.alvidor.alife.Routes;
import com.alvidor.alife.route.Terrain;
import com.alvidor.alife.route.TravelGrid;
import com.alvidor.entity.AsyncNav;
import com.alvidor.entity.ai.path.JumpCatalogue;
import com.alvidor.entity.ai.path.KenshiNodeEvaluator;
import com.alvidor.util.LoadedChunks;

import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Java-сторона карты проходов: перекладывает чанки в нативный движок
 * и отдаёт коридоры, поля и отладку. Без нативной библиотеки {@link #on()} - false.
 */
public final class NavMap {
    /**
     * Not instantiable; all state is static and tied to the one overworld level.
     */
    private NavMap() {}

    // ---- константы для Java-вызовов --------------------------------------------
    public static final int Q_NO_DOORS   = 1;
    public static final int Q_PEACEFUL   = 2;
    public static final int Q_NO_JUMPS   = 4;
    public static final int Q_KNOWN_ONLY = 8;
    /**
     * Status values are bits too: S_OK is no bits set, and S_ESTIMATED can combine with any of the
     * others.
     */
    public static final int S_OK = 0, S_PARTIAL = 1, S_UNREACHABLE = 2, S_ESTIMATED = 4;
    public static final int P_WALK = 0, P_DROP = 1, P_JUMP = 2, P_CLIMB = 3, P_DOOR = 4, P_EST = 100, P_GOAL = 101;

    // ---- состояние -------------------------------------------------------------

    private static ServerLevel level;
    /**
     * Set on an AsyncNav worker in start() and read on the main thread, so it must stay volatile.
     */
    private static volatile boolean ready;

    // ---- очереди ---------------------------------------------------------------
    // Из тика главный поток складывает операции в очередь, насос разбирает их
    // в AsyncNav.

    static final int SEND_PER_TICK = 8;   // чанков на отправку за тик
    static final int MARGIN = 8;          // блоков от границы чанка, при которых задевается сосед
    static final int DIRTY_EVERY = 10;    // тиков между сбросами изменённых чанков
    static final int SAVE_EVERY = 6000;   // авто-сохранение карты, тиков (5 минут)
    static final long PUMP_BUDGET_NS = 8_000_000;

    private static final AtomicBoolean starting = new AtomicBoolean();

    // Учёт на главном потоке.
    private static final LongOpenHashSet loaded = new LongOpenHashSet();      // живые чанки
    /**
     * Linked set: chunks leave in insertion order, and re-adding a queued chunk does not duplicate
     * it.
     */
    private static final LongLinkedOpenHashSet toSend = new LongLinkedOpenHashSet(); // уходят в очередь
    /**
     * Bit 1 is the chunk itself, 2 and 4 are the -x and +x neighbours, 8 and 0x10 are the -z and
     * +z neighbours.
     */
    private static final Long2IntOpenHashMap dirty = new Long2IntOpenHashMap();      // бит = задетая сторона
    private static long tickNo;

    /** Операция для насоса. */
    private sealed interface Op {}
    private record Submit(int cx, int cz, byte[] data) implements Op {}
    private record Mark(int cx, int cz) implements Op {}
    private record Unload(int cx, int cz) implements Op {}
    private record Grid(int n, int origin, int cell, byte[] cls, float[] mult) implements Op {}
    private static final ConcurrentLinkedQueue<Op> ops = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<Long> needs = new ConcurrentLinkedQueue<>(); // что запросил натив
    private static final AtomicBoolean pumpBusy = new AtomicBoolean();
    private static volatile boolean buildMore;   // сборка упёрлась в бюджет - продолжить следующим проходом
    private static volatile boolean saveWanted;  // пора сохраняться в фоне

    // ---- статистика ------------------------------------------------------------
    static final AtomicLong SENT = new AtomicLong();       // чанков отправлено нативу
    static final AtomicLong SENT_BYTES = new AtomicLong();
    static final AtomicLong SEND_NS = new AtomicLong();    // суммарное время сериализации+упаковки

    // ---- жизненный цикл --------------------------------------------------------

    public static boolean on() { return ready && NavNative.on(); }

    /** Уровень, для которого поднята карта (overworld), или null. */
    @Nullable
    public static ServerLevel level() { return level; }

    // ---- вход с главного потока ------------------------------------------------

    /** Чанк загрузился - если карта готова, уйдёт в очередь отправки. */
    static void onChunkLoad(ServerLevel l, int cx, int cz) {
        if (!mine(l)) return;
        long k = ChunkPos.m_45589_(cx, cz);
        loaded.add(k);
        // Before ready, chunks are only recorded in loaded; prime() queues all of them once the
        // map is up.
        if (ready) toSend.add(k);
    }
    static void onChunkUnload(ServerLevel l, int cx, int cz) {
        if (!mine(l)) return;
        long k = ChunkPos.m_45589_(cx, cz);
        loaded.remove(k);
        toSend.remove(k);
        // A queued resend or dirty mark for an unloaded chunk is dropped, so it never reaches the
        // native side after the Unload.
        dirty.remove(k);
        if (ready) {
            // выгрузка идёт в очередь насоса после уже поставленных операций
            ops.add(new Unload(cx, cz));
        }
    }

    /** Блок в x,z изменился - пометить чанк и стороны, близкие к границе. */
    public static void onSet(ServerLevel l, int x, int z) {
        if (!ready || !mine(l)) return;
        // & 15 gives 0..15 for negative coordinates too, e.g. x = -3 gives lx = 13.
        int lx = x & 15, lz = z & 15;
        int mask = 1;
        // With MARGIN 8 on a 16-wide chunk, every column is near one x side and one z side. So
        // every change marks exactly one x neighbour and one z neighbour.
        if (lx < MARGIN) mask |= 2;
        else if (lx >= 16 - MARGIN) mask |= 4;
        if (lz < MARGIN) mask |= 8;
        else if (lz >= 16 - MARGIN) mask |= 0x10;
        long k = ChunkPos.m_45589_(x >> 4, z >> 4);
        dirty.put(k, dirty.get(k) | mask);
    }

    private static boolean mine(ServerLevel l) { return l.m_46472_() == Level.f_46428_; }

    // ---- тик (главный поток) ---------------------------------------------------

    /** Тик карты: дотолкать свежие чанки в очередь, прочитать спрос, подать пакет асинку. */
    public static void tick(ServerLevel l) {
        if (!mine(l) || !NavNative.on()) return;
        if (level != l) {               // мир сменился - начинаем с чистого листа
            // starting is cleared so start() can run init again for the new level.
            level = l; ready = false; starting.set(false);
        }
        tickNo++;
        // Init runs on a worker, so the map is not ready this tick; prime() runs on the first tick
        // after ready turns true.
        if (!ready) { start(l); return; }
        prime();

        // сетка - попытка раз в 200 тиков, пока не отправлена
        if (!gridSent && tickNo % 200 == 0) sendGrid(l);

        // изменённые чанки - раз в DIRTY_EVERY тиков
        if (tickNo % DIRTY_EVERY == 0 && !dirty.isEmpty()) flushDirty();

        // свежие и изменённые - в очередь. Снимок секций берём тут;
        // сам пакет асинк соберёт потом.
        Long k;
        // needs is filled by the pump thread; only chunks that are still loaded are resent.
        while ((k = needs.poll()) != null) {  // чанки, запрошенные нативом
            if (loaded.contains(k)) toSend.add(k);
        }
        long t0 = System.nanoTime();
        // At most SEND_PER_TICK chunks are serialized per tick, whatever the backlog. A skipped
        // null chunk still uses one of those slots.
        for (int i = 0; i < SEND_PER_TICK && !toSend.isEmpty(); i++) {
            k = toSend.removeFirstLong();
            LevelChunk ch = l.m_7726_().m_7131_(ChunkPos.m_45592_(k), ChunkPos.m_45602_(k));
            if (ch == null) continue;   // не загружен - пропускаем
            byte[] data = serialize(ch);
            ops.add(new Submit(ch.m_7697_().f_45578_, ch.m_7697_().f_45579_, data));
            SENT.incrementAndGet();
            SENT_BYTES.addAndGet(data.length);
        }
        // Adds only the main-thread cost of serializing; the native submit time is spent later in
        // pump().
        SEND_NS.addAndGet(System.nanoTime() - t0);

        if (tickNo % SAVE_EVERY == 0) saveWanted = true;

        // насос - если есть работа или раз в 40 тиков, не больше одного за раз.
        // Сохранение делает насос на воркере, главный поток только взводит флаг.
        if ((!ops.isEmpty() || buildMore || saveWanted || tickNo % 40 == 0)
                && pumpBusy.compareAndSet(false, true)) {
            AsyncNav.enqueue(new AsyncNav.Task(NavMap::pump), false);
        }
    }

    /**
     * Изменённые чанки: сам чанк - снова на отправку, а соседей со стороны
     * задетых границ пометить в нативе.
     */
    private static void flushDirty() {
        // The map is not modified during the loop; it is cleared in one go afterwards.
        for (var it = dirty.long2IntEntrySet().iterator(); it.hasNext(); ) {
            Long2IntMap.Entry e = it.next();
            long k = e.getLongKey();
            int m = e.getIntValue();
            int cx = ChunkPos.m_45592_(k), cz = ChunkPos.m_45602_(k);
            // Only loaded chunks are resent, but neighbours are marked even if not in loaded.
            if (loaded.contains(k)) toSend.add(k);  // перечитать чанк целиком
            int dx0 = (m & 2) != 0 ? -1 : 0;
            int dx1 = (m & 4) != 0 ? 1 : 0;
            int dz0 = (m & 8) != 0 ? -1 : 0;
            int dz1 = (m & 0x10) != 0 ? 1 : 0;
            // Example: mask 2|8 gives dx and dz in -1..0, which marks (-1,0), (0,-1) and the
            // diagonal (-1,-1).
            for (int dz = dz0; dz <= dz1; dz++)
                for (int dx = dx0; dx <= dx1; dx++) {
                    if (dx == 0 && dz == 0) continue; // свой чанк отправляется целиком
                    ops.add(new Mark(cx + dx, cz + dz));
                }
        }
        dirty.clear();
    }

    // ---- сериализация чанка ----------------------------------------------------

    /** Секции чанка: индекс секции и её состояния. Пустые секции (только воздух) пропускаем. */
    static byte[] serialize(LevelChunk ch) {
        // The buffer grows past 16384 as needed. release() in finally frees it even if a section
        // write throws.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer(16384));
        try {
            LevelChunkSection[] secs = ch.m_7103_();
            for (int i = 0; i < secs.length; i++) {
                LevelChunkSection s = secs[i];
                // Skipped sections leave gaps, so each written section is prefixed with its index.
                // The index goes out as a single byte.
                if (s.m_188008_()) continue;
                buf.writeByte(i);               // индекс секции
                s.m_63019_().m_63135_(buf);     // та же сериализация, что в сетевом чанк-пакете
            }
            byte[] out = new byte[buf.readableBytes()];
            buf.readBytes(out);
            return out;
        } finally {
            buf.release();
        }
    }

    // ---- запуск на фоновом потоке ----------------------------------------------

    private static void start(ServerLevel l) {
        // Only one init runs at a time. On failure, starting stays true and ready stays false, so
        // there is no retry until stop() or a level change.
        if (!starting.compareAndSet(false, true)) return;
        Path dir = l.m_7654_().m_129843_(LevelResource.f_78182_)
                .resolve("data").resolve("alvidor_nav");
        int minY = l.m_141937_();
        int sections = l.m_151559_();
        byte[] table = CellRules.navTable();
        AsyncNav.enqueue(new AsyncNav.Task(() -> {
            long t0 = System.nanoTime();
            int[] jumps = jumpTable();
            int id = NavNative.check(NavNative.init(table, minY, sections, jumps, dir.toString()), "init");
            if (id < 0) return;
            int read = NavNative.check(NavNative.load0(), "load");
            AlviDor.LOGGER.warn(
                    "[NAV] карта проходов готова за {} мс: состояний блоков {}, посадок прыжков {}, с диска чанков {}",
                    (System.nanoTime() - t0) / 1_000_000, table.length,
                    jumps.length == 0 ? 0 : jumps[0], Math.max(0, read));
            // Written last, after init and load have finished on this worker.
            ready = true;
            // дальше главный поток сам отправит всё загруженное (prime)
        }), false);
    }

    /** Один раз после init: поставить в очередь все уже загруженные чанки. */
    static void prime() {
        // Runs once per session; stop() resets priming.
        if (priming || !ready) return;
        priming = true;
        toSend.addAll(loaded);
    }
    private static boolean priming;

    /** Сетка местности с множителями цены по типам - в натив, один раз. */
    private static void sendGrid(ServerLevel l) {
        TravelGrid g = Routes.grid(l);
        if (g == null) return;
        // Set only after a non-null grid is obtained; a null grid is tried again at the next
        // 200-tick mark.
        gridSent = true;
        Terrain[] all = Terrain.values();
        float[] mult = new float[all.length];
        // Indexed by ordinal, so the array stays aligned with Terrain.values(). Every entry uses
        // the SWIM walker cost.
        for (Terrain t : all) mult[t.ordinal()] = (float) t.mult(Terrain.Walker.SWIM);
        ops.add(new Grid(g.size(), g.origin(), 32, g.classes(), mult));
    }
    private static boolean gridSent;

    /**
     * Таблица прыжков для натива: число посадок, затем по каждой смещение и прыжки
     * (направление, разбег, цена*100, клетки пролёта и хвоста).
     */
    static int[] jumpTable() {
        // Arguments are passed to JumpCatalogue.forSpeed exactly as they stand.
        JumpCatalogue cat = JumpCatalogue.forSpeed(Math.sqrt(0.12999999108910562), 0.6, 1.95);
        IntArrayList v = new IntArrayList();
        v.add(cat.landings.length);
        for (int[] off : cat.landings) {
            JumpCatalogue.Jump[] js = cat.at(off[0], off[1], off[2]);
            v.add(off[0]); v.add(off[1]); v.add(off[2]);
            v.add(js.length);
            for (JumpCatalogue.Jump j : js) {
                v.add(j.dir()); v.add(j.runup());
                // Costs go to the native side as integer hundredths, e.g. 1.234 becomes 123.
                v.add(Math.round(KenshiNodeEvaluator.jumpCost(j) * 100));
                v.add(j.sweep().length);
                for (int c : j.sweep()) v.add(c);
                v.add(j.tail().length);
                for (int c : j.tail()) v.add(c);
            }
        }
        return v.toIntArray();
    }

    // ---- насос (асинк, маленькими кусками) -------------------------------------

    /**
     * Разгрести очереди в бюджете PUMP_BUDGET_NS: сначала операции, затем сборка;
     * buildMore взводится, если сборка упёрлась в бюджет. Раз в 2 секунды спросить
     * у натива нужные чанки, по флагу сохранить. Сам себя не перезапускает -
     * задачу ставит тик.
     */
    private static void pump() {
        try {
            long t0 = System.nanoTime();
            while (System.nanoTime() - t0 < PUMP_BUDGET_NS) {
                Op op = ops.poll();
                if (op == null) break;
                int r;
                if (op instanceof Submit s) {
                    r = NavNative.submit(s.cx, s.cz, s.data);
                } else if (op instanceof Mark m) {
                    r = NavNative.mark(m.cx, m.cz);
                } else if (op instanceof Unload u) {
                    r = NavNative.unload(u.cx, u.cz);
                } else if (op instanceof Grid g) {
                    r = NavNative.grid(g.n, g.origin, g.cell, g.cls, g.mult);
                } else {
                    r = 0;
                }
                // A failed op is dropped and the loop goes on, unless the native side has switched
                // itself off. The finally block still clears pumpBusy.
                if (NavNative.check(r, "операция") < 0 && !NavNative.on()) return;
            }
            int built = 0;
            while (System.nanoTime() - t0 < PUMP_BUDGET_NS) {
                int n = NavNative.check(NavNative.build(2), "сборка");
                if (n <= 0) break;
                built += n;
            }
            // Stays false when build returned 0 before the budget ran out, meaning nothing was
            // left to build.
            buildMore = built > 0 && System.nanoTime() - t0 >= PUMP_BUDGET_NS;
            // The need query runs at most once every 2 seconds (2_000_000_000 ns). lastNeed is
            // touched only from the single pump.
            if (System.nanoTime() - lastNeed > 2_000_000_000L) {
                lastNeed = System.nanoTime();
                // Room for 64 chunk coordinate pairs; n counts pairs. A negative result from check
                // skips the loop.
                int[] out = new int[128];
                int n = NavNative.check(NavNative.need(out), "need");
                for (int i = 0; i < n; i++) needs.add(ChunkPos.m_45589_(out[i * 2], out[i * 2 + 1]));
            }
            if (saveWanted) {
                // Cleared before saving, so a request raised during the save is kept for the next
                // pump.
                saveWanted = false;
                NavNative.check(NavNative.save(), "save");
            }
        } finally {
            pumpBusy.set(false);
        }
    }
    private static long lastNeed;

    // ---- остановка (главный поток) ---------------------------------------------

    public static void stop() {
        if (ready && NavNative.on()) {
            // Save errors are swallowed so shutdown still resets all state below.
            try { NavNative.check(NavNative.save(), "save"); } catch (Throwable ignored) {}
        }
        level = null;
        ready = false;
        priming = false;
        gridSent = false;
        starting.set(false);
        loaded.clear(); toSend.clear(); dirty.clear();
        ops.clear(); needs.clear();
        FLOWS.clear();
    }

    // ---- запрос коридора (фоновый поток) ----------------------------------------

    static final int MAX_POINTS = 96;

    public static final class Corridor {
        final int[] req;
        public final BlockPos from, to;
        public final int flags;
        public final long askedAt;
        volatile boolean done;
        int status = S_UNREACHABLE, cost, expanded;
        int[] pts = new int[0];   // quad: x, y, z, kind
        volatile boolean cancelled;

        /**
         * req layout: from xyz, to xyz, flags, maxNodes, zone count, then four ints per zone.
         */
        Corridor(BlockPos from, BlockPos to, int flags, int maxNodes, long now, @Nullable int[] avoid) {
            this.from = from; this.to = to; this.flags = flags; this.askedAt = now;
            // Trailing avoid entries that do not make a full zone are dropped, e.g. a length of 10
            // gives 2 zones and 8 copied ints.
            int na = avoid == null ? 0 : avoid.length / 4;
            req = new int[9 + na * 4];
            int[] head = { from.m_123341_(), from.m_123342_(), from.m_123343_(), to.m_123341_(), to.m_123342_(),
                    to.m_123343_(), flags, maxNodes, na };
            System.arraycopy(head, 0, req, 0, 9);
            if (na > 0) System.arraycopy(avoid, 0, req, 9, na * 4);
        }

        public boolean done() { return done; }
        /** Перестали интересоваться - фоновый поток запрос пропустит, если ещё не начал. */
        public void cancel() { cancelled = true; }
        public int status() { return status; }
        /**
         * True only when neither PARTIAL nor UNREACHABLE is set; an estimated corridor can still
         * count as reached.
         */
        public boolean reached() { return (status & (S_PARTIAL | S_UNREACHABLE)) == 0; }
        public boolean estimated() { return (status & S_ESTIMATED) != 0; }
        public int size() { return pts.length / 4; }
        public int x(int i) { return pts[i * 4]; }
        public int y(int i) { return pts[i * 4 + 1]; }
        public int z(int i) { return pts[i * 4 + 2]; }
        public int kind(int i) { return pts[i * 4 + 3]; }
        /**
         * Cost arrives in tenths, e.g. 123 returns 12.3.
         */
        public float cost() { return cost / 10f; }
        public int expanded() { return expanded; }

        void run() {
            // A cancelled query ends with the defaults: S_UNREACHABLE and no points.
            if (cancelled || !NavNative.on()) { done = true; return; }
            // Four header ints (status, cost, expanded, count), then up to MAX_POINTS quads: 4 +
            // 96 * 4 = 388.
            int[] out = new int[4 + MAX_POINTS * 4];
            int r = NavNative.check(NavNative.corridor(req, out), "коридор");
            if (r >= 0) {
                status = out[0];
                cost = out[1];
                expanded = out[2];
                // The count is clamped to 0..MAX_POINTS so copyOfRange stays inside out.
                int n = Math.max(0, Math.min(out[3], MAX_POINTS));
                pts = Arrays.copyOfRange(out, 4, 4 + n * 4);
            }
            QUERIES.incrementAndGet();
            // The volatile write comes after status, cost and pts, so a reader that sees done also
            // sees them.
            done = true;
        }
    }

    static final AtomicLong QUERIES = new AtomicLong();

    /** Коридор по карте. null - карта не поднята. */
    @Nullable
    public static Corridor corridor(BlockPos from, BlockPos to, int flags, boolean priority, long now) {
        return corridor(from, to, flags, priority, now, null);
    }

    /**
     * То же с запретными зонами: массив по четыре числа на зону.
     */
    @Nullable
    public static Corridor corridor(BlockPos from, BlockPos to, int flags, boolean priority, long now,
            @Nullable int[] avoid) {
        if (!on()) return null;
        // только по известному - меньший предел раскрытых узлов
        Corridor c = new Corridor(from, to, flags, (flags & Q_KNOWN_ONLY) != 0 ? 20_000 : 150_000, now, avoid);
        AsyncNav.enqueue(new AsyncNav.Task(c::run), priority);
        return c;
    }

    // ---- снап точки -------------------------------------------------------------

    /** Место, где можно стоять, рядом с точкой в радиусе r. null - карта не готова или места нет. */
    @Nullable
    public static BlockPos snap(BlockPos p, int r) {
        if (!on()) return null;
        int[] out = new int[3];
        int k = NavNative.check(NavNative.snap(p.m_123341_(), p.m_123342_(), p.m_123343_(), r, out), "snap");
        // Only result 1 means a standing place was found.
        return k == 1 ? new BlockPos(out[0], out[1], out[2]) : null;
    }

    // ---- поля потока ------------------------------------------------------------

    /**
     * Поле потока к цели, построенное нативом; последнее поле владельца
     * отдаёт {@link #flowOf}.
     */
    public static final class Flow {
        public final BlockPos target;
        public final int radius;
        volatile long id;            // 0 - не построилось
        volatile boolean done;
        final long builtAt;
        Flow(BlockPos target, int radius, long now) {
            this.target = target; this.radius = radius; this.builtAt = now;
        }
        public boolean done() { return done; }
        /**
         * An id of 0 covers both a failed build and a build that is not done yet.
         */
        public boolean ok() { return done && id > 0; }
        public long builtAt() { return builtAt; }
    }

    private static final Map<Object, Flow> FLOWS = new ConcurrentHashMap<>();

    /** Собрать поле к цели в фоне. null - карта не готова. */
    @Nullable
    public static Flow flow(Object owner, BlockPos target, int radiusChunks, long now) {
        if (!on()) return null;
        Flow f = new Flow(target, radiusChunks, now);
        AsyncNav.enqueue(new AsyncNav.Task(() -> {
            long id = NavNative.check(NavNative.flowBuild(target.m_123341_(), target.m_123342_(), target.m_123343_(),
                    radiusChunks, 0), "поле");
            // A negative (error) result becomes 0, so ok() is false for that flow.
            f.id = Math.max(0, id);
            f.done = true;
            // The new flow replaces the owner's previous one even when its build failed. The old
            // native field is freed so it does not stay allocated.
            Flow old = FLOWS.put(owner, f);
            if (old != null && old.id > 0) NavNative.flowFree(old.id);
        }), true);
        return f;
    }

    @Nullable
    public static Flow flowOf(Object owner) { return FLOWS.get(owner); }

    /** Следующая точка по полю из at. null - поля нет, карта не готова или шага нет. */
    @Nullable
    public static BlockPos flowStep(@Nullable Flow f, BlockPos at) {
        if (f == null || !f.ok() || !on()) return null;
        int[] out = new int[7];
        int k = NavNative.check(NavNative.flowStep(f.id, at.m_123341_(), at.m_123342_(), at.m_123343_(), out),
                "шаг поля");
        // Only out[3..5] is used as the step position.
        return k == 1 ? new BlockPos(out[3], out[4], out[5]) : null;
    }

    // ---- тень: и старое, и карта -------------------------------------------------

    /**
     * Сверка решений старого поиска и карты.
     */
    static final java.util.concurrent.atomic.AtomicLong[] SHADOW = {
            new java.util.concurrent.atomic.AtomicLong(), new java.util.concurrent.atomic.AtomicLong(),
            new java.util.concurrent.atomic.AtomicLong(), new java.util.concurrent.atomic.AtomicLong(),
            new java.util.concurrent.atomic.AtomicLong(), new java.util.concurrent.atomic.AtomicLong()};
    // 0 - оба дошли, 1 - только старый, 2 - только карта, 3 - никто,
    // 4 - коридора нет или не готов, 5 - коридор прикидкой.

    public static void shadow(boolean oldReached, @Nullable Corridor c, BlockPos from, BlockPos to) {
        if (c == null || !c.done()) { SHADOW[4].incrementAndGet(); return; }
        boolean map = c.reached();
        if (c.estimated()) SHADOW[5].incrementAndGet();
        // Index into SHADOW: old and map both reached is 0, only old is 1, only map is 2, neither
        // is 3.
        int k = oldReached ? (map ? 0 : 1) : (map ? 2 : 3);
        long n = SHADOW[k].incrementAndGet();
        // в лог - только первые 30 случаев, когда старый дошёл, а карта нет
        if (k != 1 || n > 30) return;
        int m = c.size();
        String end = m == 0 ? "-" : c.x(m - 1) + " "
                + (c.y(m - 1) == Integer.MIN_VALUE ? "?" : String.valueOf(c.y(m - 1))) + " " + c.z(m - 1);
        AlviDor.LOGGER.warn("[NAV-SHADOW] старый поиск дошёл, карта - нет ({}): {} -> {}; "
                + "коридор из {} кончился у {}, раскрыто {}{}",
                (c.status() & (S_PARTIAL | S_UNREACHABLE)) == S_PARTIAL
                        ? "частичный" : "пути нет", from.m_123344_(), to.m_123344_(),
                c.from.m_123344_(), end, c.expanded(),
                c.estimated() ? ", прикидкой" : "");
    }

    // ---- непройденные куски ------------------------------------------------------

    static final AtomicLong LEG_FAILS = new AtomicLong();
    static final AtomicLong LEGS_OFF = new AtomicLong();

    /**
     * Кусок пути не пройден: первые 20 случаев - в лог, с разрезом клеток
     * вокруг куска и вокруг моба.
     */
    public static void legFailed(Level l, Mob mob, BlockPos leg, BlockPos goal,
                                 @Nullable BlockPos end) {
        long n = LEG_FAILS.incrementAndGet();
        // The counter goes up for every call, so the log stops after 20 failures even if some were
        // on a non-server level.
        if (n > 20 || !(l instanceof ServerLevel sl)) return;
        AlviDor.LOGGER.warn("[NAV-LEG] кусок не пройден: {} {} -> кусок {} (цель {}), "
                        + "ближний поиск кончил у {}",
                mob.getClass().getSimpleName(), mob.m_20183_().m_123344_(),
                leg.m_123344_(), goal.m_123344_(), end == null ? "-" : end.m_123344_());
        for (String s : explain(sl, leg)) {
            AlviDor.LOGGER.warn("[NAV-LEG]   кусок {}", s);
        }
        for (String s : explain(sl, mob.m_20183_())) {
            AlviDor.LOGGER.warn("[NAV-LEG]   старт {}", s);
        }
    }

    /** Разрез вокруг p: классы клеток 7x7 на шести уровнях и строка локатора натива. */
    public static List<String> explain(ServerLevel l, BlockPos p) {
        List<String> out = new ArrayList<>();
        // символ по номеру класса клетки
        String chars = ".#=^_~!HD";
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        Map<String, Integer> odd = new TreeMap<>();
        for (int dy = 3; dy >= -2; dy--) {
            StringBuilder sb = new StringBuilder("y" + (p.m_123342_() + dy) + ": ");
            for (int dz = -3; dz <= 3; dz++) {
                for (int dx = -3; dx <= 3; dx++) {
                    m.m_122178_(p.m_123341_() + dx, p.m_123342_() + dy, p.m_123343_() + dz);
                    // A cell for which LoadedChunks.block is false prints as a space and its state
                    // is not read.
                    if (!LoadedChunks.block(l, m)) { sb.append(' '); continue; }
                    BlockState st = l.m_8055_(m);
                    // The class indexes chars, so it must be in 0..8 or charAt throws.
                    byte c = CellRules.navClass(st);
                    // The centre column is 'o' when its class is 0 and '@' otherwise.
                    sb.append(dx == 0 && dz == 0 ? (c == 0 ? 'o' : '@') : chars.charAt(c));
                    // Classes 0 and 1 are not listed by block; the other classes are counted per
                    // symbol and block id.
                    if (c != 0 && c != 1) {
                        odd.merge(chars.charAt(c) + BuiltInRegistries.f_256975_.m_7981_(st.m_60734_()).toString(),
                                1, Integer::sum);
                    }
                }
                // Each row shows seven dz groups of seven dx cells, separated by '|'.
                sb.append(dz < 3 ? '|' : ' ');
            }
            out.add(sb.toString());
        }
        if (!odd.isEmpty()) out.add("особые клетки: " + odd);
        if (on()) {
            int[] r = new int[14];
            int k = NavNative.check(NavNative.locate(p.m_123341_(), p.m_123342_(), p.m_123343_(), r), "locate");
            // 1 means the native side located a region; 2 means the chunk is not built yet;
            // anything else means there is no standing cell.
            out.add(k == 1
                    ? String.format(Locale.ROOT,
                    "область %d чанка %d,%d: вид %d, клеток %d, рёбер %d, стоит на y=%d, рамка %d %d %d .. %d %d %d",
                    r[3], r[1], r[2], r[4], r[5], r[6], r[7], r[8], r[9], r[10], r[11], r[12], r[13])
                    : k == 2 ? "чанк " + r[1] + "," + r[2] + " на карте не собран - прикидка"
                    : "стоять негде (загружен, стоячей клетки рядом нет)");
        }
        return out;
    }

    // ---- статистика ---------------------------------------------------------------

    public static String stats() {
        if (!NavNative.on())
            return "карта проходов выключена (" + (NavNative.errors() > 0
                    ? "сбоев " + NavNative.errors() : "натив не загружен") + ")";
        // Some slots are read out of order (s[7], s[8] before s[6]); the argument order must match
        // the placeholders.
        int[] s = new int[14];
        NavNative.check(NavNative.stats(s), "stats");
        long sent = SENT.get();
        // The six SHADOW arguments are always passed; when FarLeg.SHADOW is false, format ignores
        // the extra ones.
        return String.format(Locale.ROOT,
                "чанков на карте %d (загружено %d), областей %d, рёбер %d; память натива %d КБ "
                        + "(таблицы %d КБ), кэш колонок %d чанков %d КБ; ждут сборки %d, очередь отправки %d, "
                        + "собрано %d по %.2f мс; запросов %d по %.2f мс; полей %d; "
                        + "отправлено %d чанков по %.0f мкс главного потока, %d КБ; сбоев %d; "
                        + "кусков не пройдено %d, тел без кусков (карта и шаг разошлись) %d"
                + (FarLeg.SHADOW ? "; ТЕНЬ: оба дошли %d, только старый %d, только карта %d, никто %d, коридора нет %d, прикидкой %d" : ""),
                s[0], s[1], s[2], s[3], s[4], s[5], s[7], s[8], s[6],
                toSend.size(), s[9], s[9] == 0 ? 0.0 : s[10] / 1000.0 / s[9],
                s[11], s[11] == 0 ? 0.0 : s[12] / 1000.0 / s[11], s[13],
                sent, sent == 0 ? 0.0 : SEND_NS.get() / 1000.0 / sent, SENT_BYTES.get() / 1024, NavNative.errors(),
                LEG_FAILS.get(), LEGS_OFF.get(),
                SHADOW[0].get(), SHADOW[1].get(), SHADOW[2].get(), SHADOW[3].get(),
                SHADOW[4].get(), SHADOW[5].get());
    }

    /** Отладочные данные натива по прямоугольнику чанков; {0, 0} - данных нет. */
    public static int[] debug(int cx0, int cz0, int cx1, int cz1) {
        if (!NavNative.on()) return new int[]{0, 0};
        // Fixed output buffer; n is how many ints the native side filled, and anything n <= 0
        // returns {0, 0}.
        int[] out = new int[40002];
        int n = NavNative.check(NavNative.debug(cx0, cz0, cx1, cz1, out), "debug");
        return n <= 0 ? new int[]{0, 0} : java.util.Arrays.copyOf(out, n);
    }
}
