package com.alvidor.world;

import com.alvidor.AlviDor;

/**
 * Sums up one autosave cycle: chunk holders, entity chunks, data files, time spent on the main
 * thread and in background writes — and logs it once every part of the cycle is done.
 */
public final class AutosaveReport {
    private AutosaveReport() {}

    // Parts of the current cycle still outstanding; cycles that overlap are merged into one report.
    private static int pending;

    private static long startNs;
    private static long mainNs;
    private static long chunkHolders;
    private static long entityChunks;
    private static long dataFiles;
    private static long dataBytes;
    private static long dataIoNs;
    /** Most ticks any part of the cycle took. */
    private static long maxTicks;
    private static long tickNs;

    /** Adds an autosave slice's time (ns). */
    public static void slice(long ns) { tickNs += ns; }

    /** Takes the accumulated slice time (ns) and resets it. */
    public static long takeTickNs() {
        long v = tickNs;
        tickNs = 0;
        return v;
    }

    public static synchronized void begin() {
        // Only the first open part starts the clock and clears the totals. Later begins join the
        // running cycle.
        if (pending++ != 0) return;
        startNs = System.nanoTime();
        maxTicks = dataIoNs = dataBytes = dataFiles =
                entityChunks = chunkHolders = mainNs = 0;
    }

    public static synchronized void chunksDone(int holders, int maxTickCost, long wallNs) {
        chunkHolders += holders;
        mainNs += wallNs;
        maxTicks = Math.max(maxTicks, maxTickCost);
        done();
    }

    public static synchronized void entitiesDone(int chunks, int maxTickCost, long wallNs) {
        entityChunks += chunks;
        mainNs += wallNs;
        maxTicks = Math.max(maxTicks, maxTickCost);
        done();
    }

    /** Marks a part of the cycle done with nothing to count. */
    public static synchronized void framed() { done(); }

    public static synchronized void dataDone(int files, long bytes, long wallNs, long writeNs) {
        dataFiles += files;
        dataBytes += bytes;
        mainNs += wallNs;
        dataIoNs += writeNs;
        done();
    }

    private static void done() {
        // A done with no cycle open is ignored, so pending never goes negative.
        if (pending == 0) return;
        // The report is logged only when the last open part finishes, so two begins need two
        // dones.
        if (--pending > 0) return;
        long cycleNs = System.nanoTime() - startNs;
        AlviDor.LOGGER.warn(
                "[autosave] цикл за {} с: чанков {}, сущностей в {} чанках, данных {} файлов {} КБ; "
                        + "на главном потоке {} мс за {} тиков, фоновая запись {} мс",
                cycleNs / 1_000_000_000L, chunkHolders, entityChunks,
                dataFiles, dataBytes / 1024, mainNs / 1_000_000, maxTicks, dataIoNs / 1_000_000);
        com.alvidor.diag.prof.Prof.autosave(cycleNs / 1_000_000, mainNs / 1_000_000,
                chunkHolders, entityChunks, dataFiles, dataBytes / 1024,
                dataIoNs / 1_000_000, maxTicks);
    }

    /** Сбрасывает счёт незавершённых частей цикла и накопленное время срезов. */
    public static synchronized void reset() {
        // This clears the open parts; the totals stay until the next begin clears them.
        pending = 0;
        tickNs = 0;
    }

}
