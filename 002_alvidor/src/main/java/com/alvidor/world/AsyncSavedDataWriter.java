package com.alvidor.world;

import com.alvidor.AlviDor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import net.minecraft.nbt.CompoundTag;

/**
 * Пишет {@code .dat}-файлы данных мира на отдельном фоновом потоке, когда включён {@link AutosaveSlice}.
 *
 * <p>Главный поток делает только <em>снимок данных в память</em> (без ввода-вывода) и отдаёт готовые
 * байты в очередь. Поток ввода-вывода сжимает и пишет в фоне.</p>
 */
public final class AsyncSavedDataWriter {
    private AsyncSavedDataWriter() {}

    /**
     * A single thread means queued writes run in submission order, so a later snapshot of the same
     * file always lands last. It is a daemon thread, so it never holds the JVM open; awaitIdle
     * covers shutdown.
     */
    private static final java.util.concurrent.ExecutorService IO =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "AlviDor-SavedData-IO");
                t.setDaemon(true);
                return t;
            });

    /** Файлов данных, ещё не дописанных на диск. */
    private static final java.util.concurrent.atomic.AtomicInteger pending =
            new java.util.concurrent.atomic.AtomicInteger();
    /** Бухгалтерия партии данных — для {@link AutosaveReport}. */
    private static final java.util.concurrent.atomic.AtomicInteger batchFiles =
            new java.util.concurrent.atomic.AtomicInteger();
    private static final java.util.concurrent.atomic.AtomicLong batchBytes =
            new java.util.concurrent.atomic.AtomicLong();
    private static final java.util.concurrent.atomic.AtomicLong batchSnapNs =
            new java.util.concurrent.atomic.AtomicLong();
    private static final java.util.concurrent.atomic.AtomicLong batchIoNs =
            new java.util.concurrent.atomic.AtomicLong();
    private static final java.util.concurrent.atomic.AtomicLong batchMainNs =
            new java.util.concurrent.atomic.AtomicLong();

    public static void addMainNs(long ns) {
        // Main-thread time is counted only while slicing is on; otherwise there is no batch to
        // report it in.
        if (AutosaveSlice.enabled) batchMainNs.addAndGet(ns);
    }

    /** Записывает {@code .dat} либо в очередь фонового потока, либо (при выключенной нарезке)
     *  строго по-прежнему синхронно. Новый путь сериализует в память на вызывающем потоке —
     *  так в очередь уходит <em>снимок</em>, а не ссылка на тег, который тронет следующий тик. */
    public static void write(CompoundTag tag, File file) throws IOException {
        // When disabled, this is the old synchronous write on the caller's thread, and neither the
        // batch counters nor the report are touched.
        if (!AutosaveSlice.enabled) {
            net.minecraft.nbt.NbtIo.m_128944_(tag, file);
            return;
        }
        long tSnap = System.nanoTime();
        java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream(64 * 1024);
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(
                new java.io.BufferedOutputStream(raw, 64 * 1024))) {
            net.minecraft.nbt.NbtIo.m_128941_(tag, out);
        }
        // The bytes are taken only after the streams are closed. Before that, data could still sit
        // in the buffered stream and the snapshot would be cut short.
        byte[] bytes = raw.toByteArray();
        batchSnapNs.addAndGet(System.nanoTime() - tSnap);
        batchFiles.incrementAndGet();
        batchBytes.addAndGet(bytes.length);
        // The first file of a batch opens a report part. The write that brings pending back to
        // zero closes it in logBatch.
        if (pending.incrementAndGet() == 1) AutosaveReport.begin();
        IO.execute(() -> {
            long t = System.nanoTime();
            try {
                writeGzipAtomic(bytes, file.toPath());
            } catch (Throwable t2) {
                // Не роняем фоновый поток — ошибку только записываем в лог.
                AlviDor.LOGGER.error("[autosave] не записан {}", file, t2);
            } finally {
                // This runs in finally, so a failed write still releases its pending count.
                // Otherwise awaitIdle would wait until its deadline and the report part would
                // never close.
                batchIoNs.addAndGet(System.nanoTime() - t);
                if (pending.decrementAndGet() == 0) logBatch();
            }
        });
    }

    /** Сжимает GZip и заменяет файл на диске через временный файл. */
    private static void writeGzipAtomic(byte[] bytes, Path target) throws IOException {
        // The temporary file sits in the target's directory, so the move below stays on one file
        // system and can be atomic. A crash mid-write leaves the old file in place.
        Path tmp = target.resolveSibling(target.getFileName() + ".kctmp");
        try (OutputStream os = new BufferedOutputStream(
                new java.util.zip.GZIPOutputStream(Files.newOutputStream(tmp)))) {
            os.write(bytes);
        }
        // The GZip trailer is written when the stream closes, which happens before the move.
        try {
            Files.move(tmp, target,
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (java.nio.file.AtomicMoveNotSupportedException e) {
            // This fallback replaces the file without the atomic guarantee.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void logBatch() {
        // Each counter is read and zeroed, so the next batch starts from nothing.
        int files = batchFiles.getAndSet(0);
        long bytes = batchBytes.getAndSet(0);
        batchSnapNs.set(0);
        long ioNs = batchIoNs.getAndSet(0);
        long mainNs = batchMainNs.getAndSet(0);
        AutosaveReport.dataDone(files, bytes, mainNs, ioNs);
    }

    /** Ждёт, пока очередь запишется, чтобы останов сервера не прервал запись файлов данных.
     *  Ограничено, чтобы зависший диск не повесил процесс выключения. */
    public static void awaitIdle(long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (pending.get() > 0 && System.currentTimeMillis() < deadline) {
            try {
                // Пустая задача стоит в очереди позади всех записей, которые мы ждём.
                IO.submit(() -> {}).get(Math.max(1, deadline - System.currentTimeMillis()),
                        TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                // A timeout, an interruption or a rejected task ends the wait; any files still
                // unwritten are logged below.
                break;
            }
        }
        if (pending.get() > 0) {
            AlviDor.LOGGER.error("[autosave] при остановке не дописано файлов данных: {}", pending.get());
        }
    }
}
