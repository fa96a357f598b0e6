/*
 * Times nested named sections on the owner thread for each pass between begin and m_7241_, and
 * passes every call on to the inner profiler when that is not the inactive one. Names become
 * dictionary ids, and each (parent, name) pair becomes a path id whose data sits in parallel
 * arrays that grow together. A stack of open paths with start times feeds per-pass sums. At pass
 * end, finishPass writes one row to ticks, marks hot paths and folds the sums into aggregates,
 * which flushAgg writes to sections every 10 s. Any exception sets broken, after which counting
 * stops but forwarding goes on.
 */
package com.alvidor.diag.prof;

import com.alvidor.diag.Alloc;
import com.alvidor.diag.prof.kcp.Dict;
import com.alvidor.diag.prof.kcp.Table;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.util.profiling.metrics.MetricCategory;

/**
 * Профайлер серверного потока. Секции считаются только на потоке-владельце,
 * вызовы при этом передаются во внутренний профайлер.
 *
 * <ul>
 *   <li><b>Деталь</b> (каждый {@value #DETAIL_EVERY}-й проход): открываются
 *       все секции, включая типизированные. В выборочных проходах секции,
 *       у которых в последнем детальном проходе было больше
 *       {@value #HOT_CALLS} вызовов, пропускаются.</li>
 *   <li><b>Тик</b>: строка в ticks с временами прохода и секциями, набравшими
 *       за проход ≥ {@value #SECTION_MIN_NS} нс (при медленном проходе —
 *       ≥ {@value #SECTION_MIN_SLOW_NS} нс).</li>
 *   <li><b>Агрегаты</b>: суммы по секциям раз в 10 с уходят в sections.</li>
 *   <li><b>Глубокий проход</b> (каждый {@value #DEEP_EVERY}-й): типизированные
 *       секции раскрываются вглубь.</li></ul>
 */
public final class LoopProfiler implements ProfilerFiller {

    /**
     * A pass is detailed when seq % 4 == 0. Since 16 is a multiple of 4, every deep pass (seq % 16
     * == 0) is also a detailed pass.
     */
    static final int DETAIL_EVERY = 4;   // каждый 4-й проход — детальный
    static final int DEEP_EVERY = 16;    // типизированные секции раскрываются вглубь
    static final int HOT_CALLS = 64;     // больше вызовов за проход — в выборочных проходах секция пропускается

    private static final int MAX_DEPTH = 256;
    /**
     * Once this many paths exist, a new child is not created and path returns its parent instead.
     */
    private static final int MAX_PATHS = 65_536;
    private static final long SECTION_MIN_NS = 10_000_000;     // порог секции в тике: 10 мс
    /**
     * Chosen when the pass is slow, meaning busy time is over 50 ms. For example, a 60 ms busy
     * pass writes sections of at least 0.2 ms instead of at least 10 ms.
     */
    private static final long SECTION_MIN_SLOW_NS = 200_000;   // когда проход просел
    private static final int MAX_SECTIONS_PER_TICK = 40;

    private final Session s;
    private final Dict dict;
    private final Thread owner;

    private ProfilerFiller inner = InactiveProfiler.f_18554_;
    private boolean fwd;        // делегировать в inner (не InactiveProfiler)
    /**
     * Once set by fail, nothing in this class clears it.
     */
    private boolean broken;

    private final Object2IntOpenHashMap<String> nameIds = new Object2IntOpenHashMap<>();
    private final Reference2IntOpenHashMap<Object> typeIds = new Reference2IntOpenHashMap<>();
    private final Int2ObjectOpenHashMap<String> idNames = new Int2ObjectOpenHashMap<>();
    /**
     * The key packs the parent id into the high 32 bits and the name id into the low 32 bits. For
     * example, parent 3 with name 7 gives 0x0000000300000007.
     */
    private final Long2IntOpenHashMap child = new Long2IntOpenHashMap();
    /**
     * These per-path arrays are indexed by path id, and grow resizes them together.
     */
    private int[] parentOf = new int[1024];
    private int[] nameOf = new int[1024];
    private int[] depthOf = new int[1024];
    private boolean[] hot = new boolean[1024];
    /**
     * Id 0 is the root and has no name, so the first real path gets id 1.
     */
    private int nPaths = 1; // 0 = корень

    // фиксированные пути
    private final int pathTick, pathWait, pathSave;

    private final int[] stPath = new int[MAX_DEPTH];
    private final long[] stT = new long[MAX_DEPTH];
    private int depth;
    /**
     * While this is above zero, pushes only increment it and pops only decrement it, so a skipped
     * subtree keeps push and pop balanced without touching the stack.
     */
    private int skipDepth; // >0: внутри пропущенной секции — push/pop только считаются

    private long[] passNs = new long[1024];
    private int[] passCalls = new int[1024];
    /**
     * touched lists the paths closed in this pass, each only once, guarded by isTouched. This lets
     * finishPass visit and reset only those paths.
     */
    private int[] touched = new int[1024];
    private boolean[] isTouched = new boolean[1024];
    private int nTouched;

    private long[] aggNs = new long[1024];
    private long[] aggMax = new long[1024];
    private long[] aggCalls = new long[1024];
    private int[] aggPasses = new int[1024];
    private int[] aggList = new int[1024];
    private boolean[] inAgg = new boolean[1024];
    private int nAgg;
    private long aggStartNs = System.nanoTime();
    private int detailPassesInAgg;

    private long passStartNs, bodyEndNs, bodyNs, waitNs, cpu0, cpuBody;
    private long alloc0, idle0;
    private int tasks;
    private boolean detail, deep, inPass;
    private int shallowType = -1; // >=0: внутри типизированной секции в неглубоком проходе
    private long seq;
    private int typeSections; // число типизированных секций за проход

    /**
     * The default return values of -1 mean "absent" in the lookups. With an empty child map and
     * nPaths = 1, the fixed paths get ids tick = 1, nextTickWait = 2 and tick/save = 3.
     */
    LoopProfiler(Session s, Thread owner) {
        this.s = s;
        this.dict = s.rec.dict;
        this.owner = owner;
        nameIds.defaultReturnValue(-1);
        typeIds.defaultReturnValue(-1);
        child.defaultReturnValue(-1);
        pathTick = path(0, name("tick"));
        pathWait = path(0, name("nextTickWait"));
        pathSave = path(pathTick, name("save"));
    }

    long seq() { return seq; }
    /** Деталь ЭТОГО прохода: текущего (между begin и finish) или следующего. */
    boolean detailNow() { return inPass ? detail : (seq + 1) % DETAIL_EVERY == 0; }
    long passStartNs() { return passStartNs; }
    boolean inPass() { return inPass; }

    // ---- жизненный цикл (серверный поток) ----

    ProfilerFiller begin(ProfilerFiller base) {
        if (base == this) return this;
        inner = base;
        fwd = base != InactiveProfiler.f_18554_;
        depth = 0;
        skipDepth = 0;
        tasks = 0;
        typeSections = 0;
        seq++;
        detail = seq % DETAIL_EVERY == 0;
        deep = seq % DEEP_EVERY == 0;
        shallowType = -1;
        passStartNs = System.nanoTime();
        bodyEndNs = 0;
        waitNs = 0;
        bodyNs = 0;
        cpu0 = Session.cpuNow();
        alloc0 = Alloc.now();
        idle0 = Prof.idleNs;
        inPass = true;
        s.onPassBegin(seq, passStartNs);
        return this;
    }

    private int name(String n) {
        // Any name that starts with '/' is cut at its first space, so "/tp a b" becomes "/tp" and
        // all its argument variants share one id.
        if (!n.isEmpty() && n.charAt(0) == '/') { // имя вида "/команда аргументы" — без аргументов
            int sp = n.indexOf(' ');
            if (sp > 0) n = n.substring(0, sp);
        }
        int id = nameIds.getInt(n);
        if (id < 0) {
            id = dict.id(n);
            nameIds.put(n, id);
            idNames.put(id, n);
        }
        return id;
    }

    /**
     * The type is looked up by reference identity, and the fallback supplier runs only the first
     * time a type is seen.
     */
    private int typeName(Object type, Supplier<String> fallback) {
        int id = typeIds.getInt(type);
        if (id < 0) {
            String n = fallback.get();
            id = dict.id(n);
            typeIds.put(type, id);
            idNames.put(id, n);
        }
        return id;
    }

    /**
     * Returns the existing child id, or creates one and registers it through s.rec.path. Children
     * of the root have depth 0. Capacity doubles from the new id, so reaching id 1024 grows the
     * arrays to 2048.
     */
    private int path(int parent, int nameId) {
        long key = ((long) parent << 32) | (nameId & 0xFFFFFFFFL);
        int id = child.get(key);
        if (id >= 0) return id;
        if (nPaths >= MAX_PATHS) return parent; // лимит путей — время идёт в родителя
        id = nPaths++;
        if (id >= parentOf.length) grow(id * 2);
        parentOf[id] = parent;
        nameOf[id] = nameId;
        depthOf[id] = parent == 0 ? 0 : depthOf[parent] + 1;
        child.put(key, id);
        s.rec.path(id, parent, nameId);
        return id;
    }

    /**
     * Every per-path array must stay the same length. touched and aggList hold at most one entry
     * per path, so path capacity is enough for them too.
     */
    private void grow(int n) {
        parentOf = Arrays.copyOf(parentOf, n);
        nameOf = Arrays.copyOf(nameOf, n);
        depthOf = Arrays.copyOf(depthOf, n);
        hot = Arrays.copyOf(hot, n);
        passNs = Arrays.copyOf(passNs, n);
        passCalls = Arrays.copyOf(passCalls, n);
        touched = Arrays.copyOf(touched, n);
        isTouched = Arrays.copyOf(isTouched, n);
        aggNs = Arrays.copyOf(aggNs, n);
        aggMax = Arrays.copyOf(aggMax, n);
        aggCalls = Arrays.copyOf(aggCalls, n);
        aggPasses = Arrays.copyOf(aggPasses, n);
        aggList = Arrays.copyOf(aggList, n);
        inAgg = Arrays.copyOf(inAgg, n);
    }

    /** Путь виртуальной секции {@code tick/n}. */
    int virtualPath(String n) {
        return path(pathTick, name(n));
    }

    /** Виртуальная секция вне стека: сразу копится в агрегаты и уйдёт
     *  в sections при следующем flush. hot-флаги не трогает. */
    void addVirtual(int p, long ns) {
        if (!inAgg[p]) { inAgg[p] = true; aggList[nAgg++] = p; }
        aggNs[p] += ns;
        aggCalls[p]++;
        if (ns > aggMax[p]) aggMax[p] = ns;
        aggPasses[p]++;
    }

    /**
     * Walks from the path up to the root, prepending names, and adds '/' only when the parent is
     * not the root. For example, id 3 gives "tick/save" and id 0 gives "".
     */
    String pathName(int id) {
        StringBuilder sb = new StringBuilder();
        for (int p = id; p > 0; p = parentOf[p]) {
            sb.insert(0, idNames.getOrDefault(nameOf[p], "?"));
            if (parentOf[p] > 0) sb.insert(0, '/');
        }
        return sb.toString();
    }

    /** Верхняя открытая секция — tick/save. */
    boolean inSave() {
        // tick/save is a child of the top-level tick, so it can be the top of the stack only at
        // depth 2 or more.
        return depth >= 2 && stPath[depth - 1] == pathSave;
    }

    @Override
    public void m_7242_() { if (fwd) inner.m_7242_(); }

    @Override
    public void m_7241_() {
        if (fwd) inner.m_7241_();
        if (Thread.currentThread() != owner || !inPass) return;
        // inPass is cleared before finishPass, so a failure while finishing still leaves the pass
        // closed.
        inPass = false;
        if (broken) return;
        try {
            finishPass();
        } catch (Throwable t) {
            fail(t);
        }
    }

    @Override
    public void m_6180_(String n) {
        if (fwd) inner.m_6180_(n);
        if (Thread.currentThread() != owner || !inPass || broken) return;
        // Inside a skipped subtree, or under a typed section on a pass that is not deep, a push is
        // only counted.
        if (skipDepth > 0 || shallowType >= 0) { skipDepth++; return; }
        try {
            // The new path's parent is the top of the stack, or the root when the stack is empty.
            open(path(depth == 0 ? 0 : stPath[depth - 1], name(n)), System.nanoTime());
        } catch (Throwable t) {
            fail(t);
        }
    }

    @Override
    public void m_6521_(Supplier<String> n) { // имя вычисляется сразу
        if (fwd) inner.m_6521_(n);
        if (Thread.currentThread() != owner || !inPass || broken) return;
        if (skipDepth > 0 || shallowType >= 0) { skipDepth++; return; }
        try {
            open(path(depth == 0 ? 0 : stPath[depth - 1], name(n.get())), System.nanoTime());
        } catch (Throwable t) {
            fail(t);
        }
    }

    /** Типизированная секция: пишется только в детальном проходе; вне
     *  глубокого прохода вложенные в неё секции не раскрываются. */
    public void pushType(Object type, Supplier<String> n) {
        if (fwd) inner.m_6521_(n);
        if (Thread.currentThread() != owner || !inPass || broken) return;
        // On passes that are not detailed, the typed section itself is skipped and only counted.
        if (skipDepth > 0 || shallowType >= 0 || !detail) {
            skipDepth++;
            return;
        }
        typeSections++;
        try {
            int p = path(depth == 0 ? 0 : stPath[depth - 1], typeName(type, n));
            enter(p, System.nanoTime());
            if (!deep) shallowType = p;
        } catch (Throwable t) {
            fail(t);
        }
    }

    @Override
    public void m_7238_() {
        if (fwd) inner.m_7238_();
        if (Thread.currentThread() != owner || !inPass || broken) return;
        // Pops that match counted pushes only decrement the count.
        if (skipDepth > 0) { skipDepth--; return; }
        try {
            leave(System.nanoTime());
        } catch (Throwable t) {
            fail(t);
        }
    }

    @Override
    public void m_6182_(String n) {
        if (fwd) inner.m_6182_(n);
        if (Thread.currentThread() != owner || !inPass || broken) return;
        // Inside a skipped subtree, the pop and the push cancel out, so neither is recorded.
        if (skipDepth > 0) return;
        try {
            // One timestamp closes the old section and opens the new one, so no time falls between
            // them.
            long t = System.nanoTime();
            leave(t);
            open(path(depth == 0 ? 0 : stPath[depth - 1], name(n)), t);
        } catch (Throwable e) {
            fail(e);
        }
    }

    @Override
    public void m_6523_(Supplier<String> n) {
        if (fwd) inner.m_6523_(n);
        if (Thread.currentThread() != owner || !inPass || broken) return;
        if (skipDepth > 0) return;
        try {
            long t = System.nanoTime();
            leave(t);
            open(path(depth == 0 ? 0 : stPath[depth - 1], name(n.get())), t);
        } catch (Throwable e) {
            fail(e);
        }
    }

    @Override
    public void m_142259_(MetricCategory c) { if (fwd) inner.m_142259_(c); }

    /** Счётчик "runTask" — число задач за проход. */
    @Override
    public void m_183275_(String n, int k) {
        if (fwd) inner.m_183275_(n, k);
        // Counts only on the owner thread, even outside a pass. begin resets the count to zero.
        if ("runTask".equals(n) && Thread.currentThread() == owner) tasks += k;
    }

    @Override
    public void m_183536_(Supplier<String> n, int k) { if (fwd) inner.m_183536_(n, k); }

    private void fail(Throwable t) {
        broken = true;
        Prof.fail("замер секций", t);
    }

    // ---- стек ----

    private void open(int p, long t) {
        // Hot flags are set only on detailed passes. On the sampled passes that follow, a hot path
        // and its whole subtree are only counted.
        if (!detail && hot[p]) { skipDepth++; return; }
        enter(p, t);
    }

    private void enter(int p, long t) {
        // Setting skipDepth to 1 turns later pushes into counts. The pop that matches this push
        // brings it back to 0.
        if (depth >= MAX_DEPTH) { // патологически, но не падаем — переключаемся на счётчик
            skipDepth = 1;
            return;
        }
        stPath[depth] = p;
        stT[depth] = t;
        depth++;
    }

    private void leave(long t) {
        // A pop with an empty stack is ignored.
        if (depth == 0) return;
        depth--;
        int p = stPath[depth];
        if (p == shallowType) shallowType = -1;
        long d = t - stT[depth];
        if (!isTouched[p]) {
            isTouched[p] = true;
            touched[nTouched++] = p;
        }
        passNs[p] += d;
        passCalls[p]++;
        // Only the top-level tick and nextTickWait sections feed body and wait time. bodyEndNs and
        // cpuBody are taken when tick closes.
        if (depth == 0) {
            if (p == pathTick) {
                bodyNs += d;
                bodyEndNs = t;
                cpuBody = Session.cpuNow();
            } else if (p == pathWait) {
                waitNs += d;
            }
        }
    }

    // ---- закрытие прохода ----

    private void finishPass() {
        long end = System.nanoTime();
        while (depth > 0) leave(end); // незакрытые секции закрываются концом прохода
        skipDepth = 0;
        long cpu = Session.cpuNow();
        long wall = end - passStartNs;
        long idle = Prof.idleNs - idle0;
        // When no top-level tick section closed, body is wall time minus wait. Task time is wait
        // minus idle, clamped at 0. For example, wait 30 ms with idle 20 ms gives 10 ms.
        long body = bodyNs > 0 ? bodyNs : wall - waitNs;
        long tasksNs = Math.max(0, waitNs - idle);
        long busy = wall - idle;
        boolean slow = busy > 50_000_000;

        Table.Batch b = s.ticks.open();
        if (b.begin()) {
            b.set(Schemas.T_SEQ, seq);
            b.set(Schemas.T_TICK, s.server.m_129921_());
            // Times in ticks are in tens of µs. For example, wall 50 ms = 50_000_000 ns / 10_000 =
            // 5000.
            b.set(Schemas.T_START, s.rec.us(passStartNs) / 10L); // десятки мкс
            b.set(Schemas.T_WALL, wall / 10_000L);
            b.set(Schemas.T_CPU, cpu0 < 0 ? -1 : (cpu - cpu0) / 10_000L);
            b.set(Schemas.T_BODY, body / 10_000L);
            // The value is -1 when the CPU clock gave a negative start or no top-level tick
            // section closed.
            b.set(Schemas.T_BODY_CPU, cpu0 < 0 || bodyEndNs == 0 ? -1 : (cpuBody - cpu0) / 10_000L);
            b.set(Schemas.T_TASKS, tasksNs / 10_000L);
            b.set(Schemas.T_IDLE, idle / 10_000L);
            b.set(Schemas.T_NTASKS, tasks);
            s.fillTickExtras(b);
            // Shifting by 10 turns bytes into KiB.
            b.set(Schemas.T_ALLOC, (Alloc.now() - alloc0) >> 10); // КиБ выделено за проход
            b.set(Schemas.T_DETAIL, detail ? 1L : 0L); // флаг детального прохода (выборочный ли вид)
            long min = slow ? SECTION_MIN_SLOW_NS : SECTION_MIN_NS;
            int written = 0;
            // Sections are written in the order they were first closed, not by time, and stop
            // after 40 rows.
            for (int i = 0; i < nTouched && written < MAX_SECTIONS_PER_TICK; i++) {
                int p = touched[i];
                if (passNs[p] >= min) {
                    b.tuple(Schemas.T_SECTIONS, p, passNs[p] / 10_000L, passCalls[p]);
                    written++;
                }
            }
            b.end();
        }
        // commit runs even when begin returned false.
        s.ticks.commit(end);

        if (slow) s.onSlowPass(seq, busy, body, dominantPath(body));

        if (detail) detailPassesInAgg++;
        for (int i = 0; i < nTouched; i++) {
            int p = touched[i];
            // The hot flag is recomputed only here on detailed passes and kept for the following
            // sampled passes. For example, 100 calls is more than 64, so the path becomes hot.
            if (detail) hot[p] = passCalls[p] > HOT_CALLS;
            if (!inAgg[p]) {
                inAgg[p] = true;
                aggList[nAgg++] = p;
            }
            aggNs[p] += passNs[p];
            aggCalls[p] += passCalls[p];
            if (passNs[p] > aggMax[p]) aggMax[p] = passNs[p];
            aggPasses[p]++;
            // The per-pass slots are cleared so the next pass starts from zero with an empty
            // touched list.
            passNs[p] = 0;
            passCalls[p] = 0;
            isTouched[p] = false;
        }
        nTouched = 0;

        // Aggregates are written once at least 10 s have passed since the last flush.
        if (end - aggStartNs >= 10_000_000_000L) flushAgg(end);

        s.onPassEnd(seq, end, wall, busy, body, tasksNs, idle);
    }

    /** Самый глубокий путь (кроме tick) с временем ≥ body/2. */
    private int dominantPath(long body) {
        int best = 0, bestDepth = -1;
        for (int i = 0; i < nTouched; i++) {
            int p = touched[i];
            if (passNs[p] * 2 >= body && depthOf[p] > bestDepth && p != pathTick) {
                best = p;
                bestDepth = depthOf[p];
            }
        }
        return best;
    }

    private void flushAgg(long end) {
        // Writes one sections row per aggregated path, with its time in ms and its durations
        // converted from ns to µs, then clears that path's sums and starts a new window at end.
        long t = s.rec.ms(end);
        for (int i = 0; i < nAgg; i++) {
            int p = aggList[i];
            Table.Batch b = s.sections.open();
            if (b.begin()) {
                b.set(Schemas.SC_T, t);
                b.set(Schemas.SC_PATH, p);
                b.set(Schemas.SC_US, aggNs[p] / 1_000L);
                b.set(Schemas.SC_CALLS, aggCalls[p]);
                b.set(Schemas.SC_MAX, aggMax[p] / 1_000L);
                b.set(Schemas.SC_PASSES, aggPasses[p]);
                b.end();
            }
            s.sections.commit(end);
            aggNs[p] = aggCalls[p] = aggMax[p] = 0;
            aggPasses[p] = 0;
            inAgg[p] = false;
        }
        nAgg = 0;
        detailPassesInAgg = 0;
        aggStartNs = end;
    }

}
