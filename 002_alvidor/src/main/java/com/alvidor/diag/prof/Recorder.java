/*
 * Other threads push events, stacks, path rows, GC and hiccup intervals, and table batches into
 * lock-free queues. A single daemon writer thread drains them and appends typed blocks to a KcpOut
 * file. The file starts with a JSON header that lists the table schemas and ends with a JSON
 * footer of tick statistics. Dictionary and path blocks are written before any block that may use
 * their ids. Batches handed over by a Lane go back to it through giveBack once written, or at
 * shutdown. The constructor writes the header, start launches the writer, and close asks it to
 * finish and waits.
 */
package com.alvidor.diag.prof;

import com.alvidor.diag.prof.kcp.Dict;
import com.alvidor.diag.prof.kcp.Ev;
import com.alvidor.diag.prof.kcp.Json;
import com.alvidor.diag.prof.kcp.Kcp;
import com.alvidor.diag.prof.kcp.KcpOut;
import com.alvidor.diag.prof.kcp.Table;
import com.alvidor.diag.prof.kcp.VarBuf;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.stream.Stream;

/** Писальщик .kcp: другие потоки складывают данные в очереди, фоновый
 *  поток сбрасывает их в файл блоками. */
public final class Recorder {

    /** Батч, переданный писателю, и лайн, которому он вернётся. */
    public record Handoff(Lane lane, Table.Batch batch, long atNs) {
    }

    /**
     * One sampled stack. Frame values and the other fields are written with uv in drainStacks, and
     * offsetMs is clamped at zero there.
     */
    public record Stack(long seq, int offsetMs, int state, int[] frames) {
    }

    // Потолки очередей и сроки сброса.
    private static final int MAX_EVENTS = 20_000;
    /**
     * Checked against evCount and stCount. A row over the cap is dropped and counted in lost.
     */
    private static final int MAX_STACKS = 6_000;
    /**
     * FORCE_NS is how often out.force runs during normal steps (30 s). BLOCK_AGE_NS is how long a
     * partly filled event or stack block may wait before it is flushed (3 s).
     */
    private static final long FORCE_NS = 30_000_000_000L;
    private static final long BLOCK_AGE_NS = 3_000_000_000L;

    /** Сколько батч тиков ждёт у писателя, пока подтянутся паузы GC и
     *  подвисания. */
    long tickHoldNs = 300_000_000L;
    public final Path file;
    /**
     * Monotonic origin for ms and us. The matching wall-clock time goes into the header as
     * t0_epoch_ms.
     */
    public final long t0Ns = System.nanoTime();
    public final long t0EpochMs = System.currentTimeMillis();
    public final Dict dict = new Dict();

    private final KcpOut out;
    private final Consumer<String> warn;

    private final ConcurrentLinkedQueue<Handoff> handoffs = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<Ev> events = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<Stack> stacks = new ConcurrentLinkedQueue<>();
    /**
     * Path rows as {id, parent, name}, turned into PATHS blocks by writeDictAndPaths.
     */
    private final ConcurrentLinkedQueue<long[]> paths = new ConcurrentLinkedQueue<>();
    /** Интервалы пауз GC и подвисаний, мкс; разбираются писателем. */
    private final ConcurrentLinkedQueue<long[]> gcIn = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<long[]> hicIn = new ConcurrentLinkedQueue<>();
    /**
     * The counters give O(1) cap checks for the events and stacks queues. A slot is reserved
     * before the add and released when the writer polls the row.
     */
    private final AtomicInteger evCount = new AtomicInteger();
    private final AtomicInteger stCount = new AtomicInteger();
    private final AtomicLong lost = new AtomicLong();
    private final List<Lane> lanes = new ArrayList<>();

    private final Thread thread;
    /**
     * closing is set once by close. closed is set by the writer thread in its finally block, and
     * producers check it to stop queuing.
     */
    private volatile boolean closing;
    private volatile boolean closed;
    /**
     * Set when the writer loop ends with a Throwable. The session then stops writing.
     */
    private volatile boolean failed;
    private volatile String stopReason = "unknown";
    /**
     * Replaced by close and applied last in footer, so it can add its own keys.
     */
    private Consumer<Json> footerExtra = j -> {
    };

    /**
     * The fields from here down are used only by the writer thread. buf is reused for dictionary,
     * path and batch encodes, and body frames event and stack blocks.
     */
    private final VarBuf buf = new VarBuf(64 * 1024);
    private final VarBuf body = new VarBuf(64 * 1024);
    private final List<long[]> gc = new ArrayList<>();
    private final List<long[]> hic = new ArrayList<>();
    /**
     * Handoffs taken off the queue but not yet written. Tick batches wait here for tickHoldNs.
     */
    private final List<Handoff> held = new ArrayList<>();
    private final Table.Batch pathBatch = Schemas.PATHS.batch(4096);
    private final VarBuf evBody = new VarBuf(32 * 1024);
    private final VarBuf stBody = new VarBuf(32 * 1024);
    /**
     * State of the open event and stack blocks: row counts, the step time when each block opened,
     * and the last event time used as delta base.
     */
    private int evInBlock;
    private int stInBlock;
    private long evPrevMs;
    private long evFirstNs;
    private long stFirstNs;

    private long lastForceNs;
    // Сводка тиков для футера.
    private long ticks;
    private long slowTicks;
    private long maxBusyUs;
    private long sumBusyUs;
    private long lastTickSeq;

    /**
     * Throws IOException if the directories or the output cannot be created. The writer thread is
     * created here but does not run until start.
     */
    public Recorder(Path file, Consumer<Json> header, Consumer<String> warn) throws IOException {
        this.file = file;
        this.warn = warn;
        Files.createDirectories(file.getParent());
        this.out = new KcpOut(file);

        // Заголовок с каталогом таблиц — первым блоком.
        Json j = new Json().begin()
                .kv("format", "kcp").kv("version", 1L)
                .kv("t0_epoch_ms", t0EpochMs);
        header.accept(j);
        j.key("tables").begin();
        for (Table t : Schemas.ALL) {
            j.key(Integer.toString(t.type));
            t.schemaJson(j);
        }
        j.end().end();

        // The header is forced right away, before any data block follows it.
        byte[] h = j.toString().getBytes(StandardCharsets.UTF_8);
        out.block(Kcp.HEADER, h, h.length, true);
        out.force();
        lastForceNs = System.nanoTime();

        this.thread = new Thread(this::loop, "AlviDor-Profiler");
        thread.setDaemon(true);
        // Set as a daemon so it does not keep the JVM alive. Its priority is just above minimum.
        thread.setPriority(Thread.MIN_PRIORITY + 1);
    }

    public void start() {
        thread.start();
    }

    /** Новый лайн для таблицы; писатель запоминает все лайны. */
    public Lane lane(Table t, int capacity, int batches) {
        // lanes is shared between callers, so adds are synchronized on the list itself.
        Lane l = new Lane(this, t, capacity, batches);
        synchronized (lanes) {
            lanes.add(l);
        }
        return l;
    }

    /** Хэндофф. После закрытия батч сразу возвращается лайну. */
    void submit(Lane lane, Table.Batch b) {
        // If the writer has already finished, the batch is handed straight back so the lane does
        // not lose it.
        if (closed) {
            lane.giveBack(b);
            return;
        }
        handoffs.add(new Handoff(lane, b, System.nanoTime()));
        // Second check for a writer that finished between the first check and the add. Draining
        // here keeps that batch from being stranded. This may run at the same time as the writer's
        // own returnHandoffs, but poll hands each handoff to only one of them.
        if (closed) {
            returnHandoffs();
            return;
        }
        LockSupport.unpark(thread);
    }

    /** Возвращает лайнам все батчи, оставшиеся в хэндоффах. */
    private void returnHandoffs() {
        Handoff h;
        while ((h = handoffs.poll()) != null) {
            h.lane.giveBack(h.batch);
        }
    }

    /** Учитывает строки, не попавшие в запись. */
    void lost(int rows) {
        lost.addAndGet(rows);
    }

    public long lostCount() {
        return lost.get();
    }

    /** Сколько ещё не записано, включая батчи в хэндоффах. */
    public int queued() {
        // handoffs.size() walks the queue, unlike the two counters.
        return evCount.get() + stCount.get() + handoffs.size();
    }

    // мс от начала сессии.
    public long ms(long ns) {
    	// Integer division truncates: 1_999_999 ns after t0 gives 1 ms.
    	return (ns - t0Ns) / 1_000_000L; 
    }
    
    /** мкс от начала сессии. */
    public long us(long ns) {
    	return (ns - t0Ns) / 1_000L; 
    }
    
    public long nowMs() {
        return ms(System.nanoTime());
    }

    /** Событие с текущим временем; отправляется через {@link #emit}. */
    public Ev ev(String kind, long tick) {
        return new Ev(dict.id(kind), nowMs(), tick);
    }

    /** Ид строки в словаре. */
    public int key(String s) {
        return dict.id(s);
    }

    public void emit(Ev e) {
        if (closed) {
            lost.incrementAndGet();
            return;
        }
        // Increment first, then roll back on overflow, so the cap holds under concurrent callers.
        // With 20_000 queued, the next call sees 20_001, undoes it and counts one lost row.
        if (evCount.incrementAndGet() > MAX_EVENTS) {
            evCount.decrementAndGet();
            lost.incrementAndGet();
            return;
        }
        events.add(e);
    }

    public void stack(long seq, int offsetMs, int state, int[] frames) {
        if (closed) {
            lost.incrementAndGet();
            return;
        }
        if (stCount.incrementAndGet() > MAX_STACKS) {
            stCount.decrementAndGet();
            lost.incrementAndGet();
            return;
        }
        stacks.add(new Stack(seq, offsetMs, state, frames));
    }

    public void path(int id, int parent, int name) {
        // Unlike emit and stack, path rows have no cap and no closed check.
        paths.add(new long[]{id, parent, name});
    }

    /** Пауза GC, мкс. */
    public void gcPause(long startUs, long endUs) {
        gcIn.add(new long[]{startUs, endUs});
    }

    public void hiccup(long startUs, long endUs) {
        hicIn.add(new long[]{startUs, endUs});
    }

    public boolean failed() {
        return failed;
    }

    public long fileBytes() {
        return out.bytes();
    }

    /** Останавливает запись: поток дописывает хвост и футер, ждём его не
     *  дольше waitMs. Повторный вызов ничего не делает. */
    public void close(String reason, Consumer<Json> extra, long waitMs) {
        // Only the first caller sets the reason and footer extras. Later calls return before the
        // unpark and the join.
        synchronized (this) {
            if (closing) {
                return;
            }
            stopReason = reason;
            if (extra != null) {
                footerExtra = extra;
            }
            closing = true;
        }
        LockSupport.unpark(thread);
        try {
            // Wakes the writer out of its park. A waitMs of 0 makes join wait without limit.
            thread.join(waitMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // --- Поток писателя. ---

    private void loop() {
        try {
            // Each pass parks for up to 100 ms, and an unpark from submit or close ends the wait
            // early. After closing, one final step flushes everything regardless of age.
            while (!closing) {
                step(false);
                LockSupport.parkNanos(100_000_000L);
            }
            step(true);
            footer();
        } catch (Throwable t) {
            failed = true;
            warn.accept("[prof] запись остановлена: " + t);
        } finally {
            // closed is set before the output is closed, so producers stop queuing. Handoffs left
            // over are returned to their lanes, not written.
            closed = true;
            try {
                out.close();
            } catch (IOException ignored) {
            }
            returnHandoffs();
        }
    }

    private void step(boolean last) throws IOException {
        long now = System.nanoTime();
        writeDictAndPaths();

        // Интервалы пауз — до батчей тиков, которые их учитывают.
        long[] gcSpan;
        // Intervals are collected before any tick batch is written, so fillPauses sees every pause
        // reported up to this step.
        while ((gcSpan = gcIn.poll()) != null) {
            gc.add(gcSpan);
        }
        long[] hicSpan;
        while ((hicSpan = hicIn.poll()) != null) {
            hic.add(hicSpan);
        }

        Handoff h;
        while ((h = handoffs.poll()) != null) {
            held.add(h);
        }
        // Батчи могли сослаться на новые ид — словарь и пути ещё раз перед ними.
        writeDictAndPaths();
        for (int i = 0; i < held.size(); i++) {
            Handoff item = held.get(i);
            // Tick batches younger than tickHoldNs (300 ms) stay held. For example, one handed
            // over 200 ms ago waits, and it is written once its age reaches 300 ms. On the last
            // step everything is written.
            if (!last && item.lane.table == Schemas.TICKS && now - item.atNs < tickHoldNs) {
                continue;
            }
            // Decrementing i keeps the loop on the element that shifted into the removed slot.
            held.remove(i--);
            writeBatch(item);
        }
        pruneIntervals();

        drainEvents(now, last);
        drainStacks(now, last);

        // Forces at least every 30 s, and always on the final step.
        if (last || now - lastForceNs > FORCE_NS) {
            out.force();
            lastForceNs = now;
        }
    }

    /** Словарь и пути первыми: блоки ниже уже ссылаются на ИД, и читатель бежит
     *  от начала. */
    private void writeDictAndPaths() throws IOException {
        // A DICT block is written only when drain reports that it put something into buf.
        if (dict.drain(buf)) {
            out.block(Kcp.DICT, buf, true);
        }
        if (paths.isEmpty()) {
            return;
        }
        pathBatch.clear();
        long[] p;
        while ((p = paths.poll()) != null) {
            // begin returns false when the batch is full. The full batch is written as its own
            // block, and the row is started again in the cleared batch.
            if (!pathBatch.begin()) {
                flushPaths();
                pathBatch.begin();
            }
            pathBatch.set(Schemas.PA_ID, p[0]);
            pathBatch.set(Schemas.PA_PARENT, p[1]);
            pathBatch.set(Schemas.PA_NAME, p[2]);
            pathBatch.end();
        }
        flushPaths();
    }

    private void flushPaths() throws IOException {
        if (pathBatch.isEmpty()) {
            return;
        }
        buf.reset();
        pathBatch.encode(buf);
        out.block(Kcp.PATHS, buf, true);
        pathBatch.clear();
    }

    private void writeBatch(Handoff h) throws IOException {
        Table.Batch b = h.batch;
        try {
            // An empty batch writes no block but still goes back to its lane through the finally.
            if (b.isEmpty()) {
                return;
            }
            // Tick rows get their pause columns filled. Player rows are sorted by id then time,
            // and activity rows by id then key, before encoding.
            if (h.lane.table == Schemas.TICKS) {
                fillPauses(b);
            } else if (h.lane.table == Schemas.PLAYERS) {
                sortBy(b, Schemas.P_ID, Schemas.P_T);
            } else if (h.lane.table == Schemas.ACTIVITY) {
                sortBy(b, Schemas.A_ID, Schemas.A_KEY);
            }
            buf.reset();
            b.encode(buf);
            out.block(h.lane.table.type, buf, true);
        } finally {
            // Батч всегда возвращается лайну.
            h.lane.giveBack(b);
        }
    }

    /** Для каждого тика: сколько его перекрыли паузы GC (колонка 10) и
     *  подвисания за вычетом GC (колонка 11); заодно копит сводку для футера.
     *  Время в батче — в единицах по 10 мкс. */
    private void fillPauses(Table.Batch b) {
        for (int r = 0; r < b.rows(); r++) {
            // Converts from 10 µs units to µs. For start 1000 and wall 500, the tick spans 10_000
            // to 15_000 µs. A GC interval from 12_000 to 20_000 overlaps it by 3_000 µs, so T_GC
            // is 300.
            long s = b.get(Schemas.T_START, r) * 10L;
            long e = s + b.get(Schemas.T_WALL, r) * 10L;
            long g = 0L;
            long hAll = 0L;
            long hGc = 0L;
            for (long[] iv : gc) {
            	g += overlap(iv[0], iv[1], s, e);
            }
            for (long[] iv : hic) {
                hAll += overlap(iv[0], iv[1], s, e);
                // The part of each hiccup that falls inside a GC interval is subtracted, so the
                // hiccup column counts only non-GC stall. A hiccup from 11_000 to 14_000 overlaps
                // 3_000 µs, with 2_000 of them inside that GC, which gives 100.
                for (long[] gv : gc) {
                    long a = Math.max(iv[0], gv[0]);
                    long z = Math.min(iv[1], gv[1]);
                    if (z > a) {
                    	hGc += overlap(a, z, s, e);
                    }
                }
            }
            b.put(Schemas.T_GC, r, g / 10L);
            b.put(Schemas.T_HICCUP, r, Math.max(0L, hAll - hGc) / 10L);

            // Busy time is wall minus idle. A tick busy for more than 50_000 µs (50 ms) counts as
            // slow in the footer.
            long busyUs = (b.get(Schemas.T_WALL, r) - b.get(Schemas.T_IDLE, r)) * 10L;
            ticks++;
            sumBusyUs += busyUs;
            if (busyUs > 50_000) {
            	slowTicks++;
            }
            if (busyUs > maxBusyUs) {
            	maxBusyUs = busyUs;
            }
            lastTickSeq = b.get(Schemas.T_SEQ, r);
        }
    }

    private static long overlap(long a0, long a1, long b0, long b1) {
        return Math.max(0L, Math.min(a1, b1) - Math.max(a0, b0));
    }

    /** Выбрасывает интервалы, закончившиеся больше 120 с назад. */
    private void pruneIntervals() {
        long newest = 0L;
        for (long[] iv : gc) {
        	newest = Math.max(newest, iv[1]);
        }
        for (long[] iv : hic) {
        	newest = Math.max(newest, iv[1]);
        }
        // The cut is 120 s before the later of the newest interval end and the current session
        // time in µs. Intervals ending before it are dropped, so the lists stay bounded.
        long cut = Math.max(newest, (System.nanoTime() - t0Ns) / 1000L) - 120_000_000L;
        gc.removeIf(span -> span[1] < cut);
        hic.removeIf(span -> span[1] < cut);
    }

    /** Сортирует строки батча по двум колонкам. */
    private void sortBy(Table.Batch b, int c1, int c2) {
        int n = b.rows();
        // Сортируем индексы, затем переставляем строки разом.
        Integer[] idx = new Integer[n];
        // Boxed indexes let a Comparator sort them. Arrays.sort on objects is stable, so rows with
        // equal keys keep their relative order.
        for (int i = 0; i < n; i++) {
            idx[i] = i;
        }
        Arrays.sort(idx, Comparator
                .comparingLong((Integer row) -> b.get(c1, row))
                .thenComparingLong(row -> b.get(c2, row)));
        // After sorting, idx[i] is the original row that belongs at position i.
        int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = idx[i];
        }
        b.reorder(order);
    }

    private void drainEvents(long now, boolean last) throws IOException {
        Ev e;
        while ((e = events.poll()) != null) {
            evCount.decrementAndGet();
            // A new block records the step time for the age check and resets the delta base to 0.
            // Each block can then be decoded on its own.
            if (evInBlock == 0) {
                evFirstNs = now;
                evPrevMs = 0;
            }
            // Each event is encoded against the previous event's tMs in this block.
            e.encode(evBody, evPrevMs);
            evPrevMs = e.tMs;
            evInBlock++;
            // Blocks are cut at about 48 KB of body. Otherwise a partly filled block is flushed
            // once older than 3 s, or on the last step.
            if (evBody.size() > 48 * 1024) {
                flushEvents();
            }
        }
        if (evInBlock > 0 && (last || now - evFirstNs > BLOCK_AGE_NS)) {
            flushEvents();
        }
    }

    private void flushEvents() throws IOException {
        // Словарь — ДО: события ссылаются на ИД, которые он называет.
        writeDictAndPaths();
        body.reset();
        // The block layout is the row count via uv, then the concatenated encoded rows.
        body.uv(evInBlock);
        body.put(evBody);
        out.block(Kcp.EVENTS, body, true);
        evBody.reset();
        evInBlock = 0;
    }

    private void drainStacks(long now, boolean last) throws IOException {
        Stack s;
        while ((s = stacks.poll()) != null) {
            stCount.decrementAndGet();
            if (stInBlock == 0) {
                stFirstNs = now;
            }
            // Per stack: seq, offset clamped at zero, state, frame count, then each frame, all
            // written with uv.
            stBody.uv(s.seq);
            stBody.uv(Math.max(0, s.offsetMs));
            stBody.uv(s.state);
            stBody.uv(s.frames.length);
            for (int f : s.frames) {
                stBody.uv(f);
            }
            stInBlock++;
            if (stBody.size() > 48 * 1024) {
                flushStacks();
            }
        }
        if (stInBlock > 0 && (last || now - stFirstNs > BLOCK_AGE_NS)) {
            flushStacks();
        }
    }

    private void flushStacks() throws IOException {
        writeDictAndPaths();
        body.reset();
        body.uv(stInBlock);
        body.put(stBody);
        out.block(Kcp.STACKS, body, true);
        stBody.reset();
        stInBlock = 0;
    }

    private void footer() throws IOException {
        writeDictAndPaths();
        // Dictionary and paths go first so the footer follows every id block. The mean busy time
        // is guarded against zero ticks.
        Json j = new Json().begin()
                .kv("reason", stopReason)
                .kv("end_epoch_ms", System.currentTimeMillis())
                .kv("duration_ms", nowMs())
                .kv("ticks", ticks)
                .kv("last_seq", lastTickSeq)
                .kv("slow_ticks", slowTicks)
                .kv("busy_mean_us", ticks == 0 ? 0 : sumBusyUs / ticks)
                .kv("busy_max_us", maxBusyUs)
                .kv("lost", lost.get())
                .kv("dict", dict.size())
                .kv("bytes", out.bytes());
        // Caller extras are added after the built-in keys, before the object is closed.
        footerExtra.accept(j);
        j.end();
        byte[] f = j.toString().getBytes(StandardCharsets.UTF_8);
        out.block(Kcp.FOOTER, f, f.length, true);
        out.force();
    }

    /** Удаляет самые старые записи, пока их больше keep или вместе они
     *  занимают больше maxBytes. */
    public static List<Path> prune(Path dir, int keep, long maxBytes) throws IOException {
        List<Path> removed = new ArrayList<>();
        // A missing directory, or a path that is not a directory, gives an empty result.
        if (!Files.isDirectory(dir)) {
            return removed;
        }
        List<Path> all;
        try (Stream<Path> s = Files.list(dir)) {
            // Only names of the form kcp-, 8 digits, a dash, 6 digits, .kcp count. Name sorting
            // puts them in order of those fixed-width digit fields, first is oldest.
            all = new ArrayList<>(s
                    .filter(p -> p.getFileName().toString().matches("kcp-\\d{8}-\\d{6}\\.kcp"))
                    .sorted()
                    .toList());
        }
        // The total is summed from current sizes and reduced by each deleted file's size.
        long total = 0;
        for (Path p : all) {
            total += Files.size(p);
        }
        // Deletes from the oldest end until both limits hold. With keep 14 and 16 files, the two
        // oldest go first, and more follow while the total still exceeds maxBytes.
        while (!all.isEmpty() && (all.size() > keep || total > maxBytes)) {
            Path p = all.remove(0);
            total -= Files.size(p);
            Files.deleteIfExists(p);
            removed.add(p);
        }
        return removed;
    }
}
