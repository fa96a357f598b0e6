package com.alvidor.diag;

import com.alvidor.AlviDor;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Файловый журнал диагностики.
 *
 * <p>Строки с меткой времени идут через ограниченную очередь в фоновый поток-писатель.
 * Если места в очереди нет, строка теряется и считается. Прежние журналы сдвигаются
 * в {@code .1}/{@code .2}; слишком разросшийся файл ротируется на ходу.
 */
public final class DiagLog {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
    /** Строк, которые готовы ждать записи; лишние теряются и считаются. */
    private static final int QUEUE_LIMIT = 4096;
    private static final int KEEP_RUNS = 2;
    /** Размер файла, после которого журнал ротируется (64 МиБ). */
    private static final long MAX_BYTES = 64L << 20;

    private final Object lock = new Object();
    /**
     * Read without the lock by line and the pump. Null means the log is closed.
     */
    private volatile BufferedWriter writer;
    private volatile Thread pump;
    private volatile boolean running;
    private final BlockingQueue<String> queue = new ArrayBlockingQueue<>(QUEUE_LIMIT);
    private final AtomicInteger dropped = new AtomicInteger();
    private final AtomicInteger errors = new AtomicInteger();
    private volatile Path path;
    private long written;

    /** Открыть журнал. Если уже открыт — закрыть прежний и начать новый. */
    public void open(Path file) {
        open(file, false);
    }

    /** Открыть с дописыванием в хвост, без ротации. */
    public void openAppend(Path file) {
        open(file, true);
    }

    private void open(Path file, boolean append) {
        synchronized (lock) {
            // Closing first stops the old pump and flushes its file before rotate moves files
            // around.
            close();
            try {
                // Прежние журналы сдвигаются до открытия нового.
                if (!append) rotate(file);
                path = file;
                // In append mode the size counter starts at the existing file size, so rollover
                // counts old content.
                written = append && Files.exists(file) ? Files.size(file) : 0;
                writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE,
                        append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING,
                        StandardOpenOption.WRITE);
                // Must be true before the pump starts, or its loop would exit at once on the empty
                // queue.
                running = true;
                pump = new Thread(this::pump, "kenshi-diag-writer");
                pump.setDaemon(true);
                pump.start();
                // Queued after writer is set; line() drops messages while writer is null.
                line("=== AlviDor diag log started ===");
            } catch (IOException e) {
                writer = null;
                AlviDor.LOGGER.warn("[diag] журнал не открылся: {}", e.toString());
            }
        }
    }

    /** Сдвигает файл → {@code .1} → {@code .2}; хранится {@link #KEEP_RUNS} прежних журналов. */
    private static void rotate(Path live) {
        try {
            // Goes from oldest to newest: .1 moves to .2 first, then the live file to .1. The old
            // .2 is overwritten.
            for (int i = KEEP_RUNS; i >= 1; i--) {
                Path older = live.resolveSibling(live.getFileName() + "." + i);
                Path newer = i == 1 ? live : live.resolveSibling(live.getFileName() + "." + (i - 1));
                if (Files.exists(newer)) Files.move(newer, older, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ignored) {
            // Ротация не удалась — новый журнал всё равно пишется.
        }
    }

    public boolean isOpen() {
        return writer != null;
    }

    /** Поставить строку с меткой времени в очередь; при полной очереди строка теряется. */
    public void line(String msg) {
        if (writer == null) return; // журнал не открыт
        String stamped = LocalTime.now().format(TIME) + " " + msg;
        // offer never blocks, so the calling thread never waits on disk I/O.
        if (!queue.offer(stamped)) dropped.incrementAndGet();
    }

    public void line(String fmt, Object... args) {
        if (writer == null) return;
        // Locale.ROOT keeps number formatting the same on every system locale.
        line(String.format(Locale.ROOT, fmt, args));
    }

    /** Дождаться, пока очередь опустеет, но не дольше {@code timeoutMs}. */
    public void drain(long timeoutMs) {
        long until = System.currentTimeMillis() + timeoutMs;
        // Waits only for the queue to empty. A batch the pump already took may still be writing.
        while (!queue.isEmpty() && System.currentTimeMillis() < until) {
            try { Thread.sleep(5); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); return; }
        }
    }

    private void pump() {
        List<String> batch = new ArrayList<>(64);
        // After running turns false, the loop keeps going until the queue is empty.
        while (running || !queue.isEmpty()) {
            try {
                // The timeout lets the loop recheck running while no lines arrive.
                String first = queue.poll(200, TimeUnit.MILLISECONDS);
                if (first == null) continue;
                batch.clear();
                batch.add(first);
                // At most 256 lines per batch, counting first.
                queue.drainTo(batch, 255);
                // Lost lines are reported in the file itself, after the batch that follows the
                // loss.
                int lost = dropped.getAndSet(0);
                if (lost > 0) batch.add(LocalTime.now().format(TIME)
                        + " [diag] журнал отстал — потеряно строк: " + lost);
                write(batch);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void write(List<String> batch) {
        BufferedWriter w = writer;
        if (w == null) return;
        try {
            for (String s : batch) {
                w.write(s);
                w.newLine();
                // Counts chars plus one per line break, so MAX_BYTES is compared against
                // characters, not encoded UTF-8 bytes.
                written += s.length() + 1L;
            }
            w.flush();
            // Rollover happens only after a flush, between batches.
            if (written > MAX_BYTES) rollover();
        } catch (IOException e) {
            // В лог — только первая ошибка, остальные лишь считаются.
            if (errors.incrementAndGet() == 1) {
                AlviDor.LOGGER.warn("[diag] ошибка записи журнала: {}", e.toString());
            }
        }
    }

    /** Файл перерос {@link #MAX_BYTES}: закрыть, сдвинуть старое в {@code .1} и начать файл заново. */
    private void rollover() {
        synchronized (lock) {
            BufferedWriter w = writer;
            Path p = path;
            // Skipped while closing, since running is already false then.
            if (w == null || p == null || !running) return;
            try {
                w.close();
                rotate(p);
                writer = Files.newBufferedWriter(p, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                        StandardOpenOption.WRITE);
                written = 0;
            } catch (IOException e) {
                writer = null;
                AlviDor.LOGGER.warn("[diag] журнал не пересоздался: {}", e.toString());
            }
        }
    }

    public void close() {
        synchronized (lock) {
            if (writer == null && pump == null) return;
            // Gives queued lines up to 500 ms to be written before the pump stops.
            drain(500L);
            running = false;
            Thread t = pump;
            if (t != null) {
                // The pump sees running=false within one poll timeout. The join waits at most 500 ms,
                // and only a pump still alive after that is interrupted.
                try { t.join(500); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
                if (t.isAlive()) t.interrupt();
            }
            pump = null;
            BufferedWriter w = writer;
            // Cleared before closing so line() stops queueing to a closed writer.
            writer = null;
            // Lines the pump did not take are counted as lost, not carried into the next log.
            dropped.addAndGet(queue.size());
            queue.clear();
            try { if (w != null) w.close(); } catch (IOException ignored) {}
            // Counters reset, so the next open reports only its own losses and errors.
            int lost = dropped.getAndSet(0);
            int err = errors.getAndSet(0);
            if (lost > 0 || err > 0) {
                AlviDor.LOGGER.info("[diag] журнал закрыт: потеряно строк {}, ошибок записи {}", lost, err);
            }
        }
    }
}
