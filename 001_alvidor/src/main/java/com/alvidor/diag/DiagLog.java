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
 * Отдельный файловый лог для диагностики.
 *
 * <p><b>Почему очередь, а не писать сразу.</b> {@link #line} только кладёт строку с
 * таймштампом в {@link ArrayBlockingQueue} и не блокирует вызывающий поток; на диск её
 * пачками льёт отдельный демон-поток. Если очередь полна, строка теряется, а число
 * потерянных дописывается в журнал следующей пачкой.
 */
public final class DiagLog {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

    /** Предел очереди строк; сверх него строки считаются потерянными. */
    private static final int QUEUE_LIMIT = 4096;

    /** Сколько прошлых прогонов храним. */
    private static final int KEEP_RUNS = 2;

    private final Object lock = new Object();
    private volatile BufferedWriter writer;
    private volatile Thread pump;
    private volatile boolean running;

    /**
     * The queue is bounded, and offer() fails instead of blocking when it already holds 4096
     * lines.
     */
    private final BlockingQueue<String> queue = new ArrayBlockingQueue<>(QUEUE_LIMIT);
    private final AtomicInteger dropped = new AtomicInteger();
    private final AtomicInteger errors = new AtomicInteger();

    /** Открыть файл под перезапись; прошлые прогоны ротируются. */
    public void open(Path file) { open(file, false); }

    /**
     * Открыть под <em>дозапись</em> и не трогать предыдущее содержимое. Для журнала
     * событий.
     */
    public void openAppend(Path file) { open(file, true); }

    private void open(Path file, boolean append) {
        synchronized (lock) {
            // Reopening first stops the previous pump and closes its writer. The monitor is
            // reentrant, so close() can lock again here.
            close();
            try {
                // Rotation happens only in overwrite mode. Append mode keeps the existing file as
                // it is.
                if (!append) rotate(file);
                writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE,
                        append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING,
                        StandardOpenOption.WRITE);
                // демон: не держит JVM при выходе
                running = true;
                // running is set before the thread starts, otherwise the pump loop would see false
                // and exit at once.
                pump = new Thread(this::pump, "kenshi-diag-writer");
                pump.setDaemon(true);
                pump.start();
                // The start marker goes through the queue like any other line.
                line("=== AlviDor diag log started ===");
            } catch (IOException e) {
                // не открылся — предупреждаем в общий LOGGER, а не падаем
                writer = null;
                AlviDor.LOGGER.warn("[diag] журнал не открылся: {}", e.toString());
            }
        }
    }

    /**
     * {@code file} → {@code .1} → {@code .2}, самый старый вылетает.
     *
     * <p>Листается с конца, чтобы не затереть файл до того, как его самого перенесут.
     */
    private static void rotate(Path file) {
        try {
            // Example with KEEP_RUNS=2: first log.1 moves to log.2, replacing it, then log moves
            // to log.1.
            for (int i = KEEP_RUNS; i >= 1; i--) {
                Path older = file.resolveSibling(file.getFileName() + "." + i);
                Path newer = i == 1 ? file : file.resolveSibling(file.getFileName() + "." + (i - 1));
                if (Files.exists(newer)) Files.move(newer, older, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ignored) {
            // ротация — удобство; не удалась — open() после неё всё равно откроет файл
        }
    }

    public boolean isOpen() { return writer != null; }

    /** Дописать строку с таймштампом. Безопасно звать хоть из тика — не блокирует и не бросает. */
    public void line(String msg) {
        // Lines sent while the log is closed are thrown away and are not counted as dropped.
        if (writer == null) return;
        String stamped = LocalTime.now().format(TIME) + ' ' + msg;
        if (!queue.offer(stamped)) dropped.incrementAndGet();
    }

    /** {@code String.format} с {@link Locale#ROOT} — десятичная точка в любой локали. */
    public void line(String fmt, Object... args) {
        // This check runs before formatting, so a closed log pays no String.format cost.
        if (writer == null) return;
        line(String.format(Locale.ROOT, fmt, args));
    }

    /** Дождаться пока очередь опустеет, но не дольше {@code timeoutMs}. */
    public void drain(long timeoutMs) {
        long until = System.currentTimeMillis() + timeoutMs;
        // This waits only until the pump has taken the lines. A batch it has taken may still be
        // writing when this returns.
        while (!queue.isEmpty() && System.currentTimeMillis() < until) {
            try { Thread.sleep(5); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
    }

    // ── воркер ────────────────────────────────────────────────────────────

    private void pump() {
        List<String> batch = new ArrayList<>(64);
        // The loop may keep going after running is false so queued lines still get written. An
        // interrupt from close(), sent only if the join times out, ends it through poll.
        while (running || !queue.isEmpty()) {
            try {
                // The timeout makes the loop check running again at least every 200 ms.
                String first = queue.poll(200, TimeUnit.MILLISECONDS);
                if (first == null) continue;
                batch.clear();
                batch.add(first);
                // The batch holds at most 256 queued lines, plus one loss notice.
                queue.drainTo(batch, 255); // пакетом, не строка за строкой
                // getAndSet resets the counter, so each lost line is reported only once.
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
        BufferedWriter out = writer; // close() может обнулить его из другого потока
        if (out == null) return;
        try {
            for (String s : batch) {
                out.write(s);
                out.newLine();
            }
            out.flush();
        } catch (IOException e) {
            // в общий лог — только первая ошибка, остальные лишь считаются
            if (errors.incrementAndGet() == 1)
                AlviDor.LOGGER.warn("[diag] ошибка записи журнала: {}", e.toString());
        }
    }

    /**
     * Дописать очередь (не дольше полсекунды), остановить воркер и закрыть файл.
     * Потери и ошибки записи, если были, уходят в общий лог.
     */
    public void close() {
        synchronized (lock) {
            if (writer == null) return;
            // Drain runs before running is cleared so queued lines reach the file. Lines queued
            // after that may be lost.
            drain(500);
            running = false;
            Thread t = pump;
            if (t != null) {
                // The pump sees running=false within one poll timeout. The join waits at most 500 ms,
                // and only a pump still alive after that is interrupted.
                try { t.join(500); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                if (t.isAlive()) t.interrupt();
            }
            pump = null;
            BufferedWriter w = writer;
            writer = null;
            try { w.close(); } catch (IOException ignored) {}
            // Both counters are reset, so the next open starts from zero.
            int lost = dropped.getAndSet(0);
            int err = errors.getAndSet(0);
            if (lost > 0 || err > 0)
                AlviDor.LOGGER.info("[diag] журнал закрыт: потеряно строк {}, ошибок записи {}", lost, err);
        }
    }
}
