package com.alvidor.entity.ai.path;

import java.util.concurrent.ConcurrentHashMap;

public final class JumpCache {

    /**
     * `at` is the tick the entry was written and `epoch` is EPOCH at that moment. `get` checks the
     * entry's age against `at` and its chunk edits against `epoch`.
     */
    record Entry(int[] land, float[] cost, long at, long epoch) {}

    /** Сколько тиков живёт запись кэша. */
    static final long TTL = 100L;

    private final ConcurrentHashMap<Long, Entry> map = new ConcurrentHashMap<>();
    private static final int SWEEP_EVERY = 4096; private final java.util.concurrent.atomic.AtomicInteger puts = new java.util.concurrent.atomic.AtomicInteger();

    /** Все живые кэши — чтобы сбросить их целиком при переполнении CHANGED. Ссылки слабые: кэш уходит вместе с владельцем. */
    private static final java.util.Set<JumpCache> ALL = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    JumpCache() { synchronized (ALL) { ALL.add(this); } }

    Entry get(long pos, long now) {
        var e = map.get(pos);
        // An expired or outdated entry reads as null but stays in the map until a sweep, the size
        // cap or a full reset removes it.
        return e != null && now - e.at < TTL && !changedSince(pos, e.epoch) ? e : null; }

    /** EPOCH — счётчик правок мира. CHANGED — эпоха последней правки для каждого задетого чанка:
     *  запись устарела, если её чанк правили после её эпохи. */
    private static final java.util.concurrent.atomic.AtomicLong EPOCH = new java.util.concurrent.atomic.AtomicLong();
    private static final java.util.concurrent.ConcurrentHashMap<Long, Long> CHANGED = new java.util.concurrent.ConcurrentHashMap<>();

    static long epoch() { return EPOCH.get(); }

    private static boolean changedSince(long pos, long epoch) {
        // Chunk coordinates are block x and z shifted right by 4, so every block in one 16×16
        // column shares a CHANGED marker.
        Long c = CHANGED.get(net.minecraft.world.level.ChunkPos.m_45589_(
            net.minecraft.core.BlockPos.m_121983_(pos) >> 4, net.minecraft.core.BlockPos.m_122015_(pos) >> 4));
        return c != null && c > epoch; }

    /**
     * The mask below acts as a modulo only while SWEEP_EVERY is a power of two. Entry ages are
     * measured against the new entry's tick, so `e.at` must be the current tick.
     */
    void put(long pos, Entry e) {
        // Раз в SWEEP_EVERY записей выметаем устаревшие.
        if ((puts.incrementAndGet() & (SWEEP_EVERY - 1)) == 0) {
            map.values().removeIf(x -> e.at - x.at >= TTL);
        }
        // Past 200,000 entries the whole map is dropped at once rather than trimmed.
        if (map.size() > 200_000) map.clear();
        map.put(pos, e);
    }

    /** Неудачные прыжки (откуда → куда) и тик, до которого они считаются неудачными.
        Помнятся дольше, чем успешные записи. */
    private static final ConcurrentHashMap<Long, Long> BAD = new ConcurrentHashMap<>();
    static final long BAD_TTL = 600L;
    /**
     * Multiplying only `from` makes the key depend on direction, so from→land and land→from
     * usually get different keys.
     */
    private static long badKey(long from, long land) { return from * 0x9E3779B97F4A7C15L ^ land; }

    public static void markBad(long from, long land, long now) {
        if (BAD.size() > 50_000) BAD.clear();
        BAD.put(badKey(from, land), now + BAD_TTL);
    }
    static boolean isBad(long from, long land, long now) {
        Long until = BAD.get(badKey(from, land));
        return until != null && now >= 0 && now < until;
    }

    /** Блок в (x,y,z) изменился: забываем все неудачные прыжки и помечаем новой эпохой
        чанки в радиусе r вокруг него. */
    public static void invalidate(int x, int y, int z) {
        // Any block edit anywhere forgets every failed jump, not only the ones near the edit.
        BAD.clear();

        long ep = EPOCH.incrementAndGet();
        int r = 7; // радиус, в котором правка может задеть прыжок
        // For x = 20 the loop runs cx from (13 >> 4) = 0 to (27 >> 4) = 1. A 15-block span touches
        // at most 2 chunks per axis.
        for (int cx = (x - r) >> 4; cx <= (x + r) >> 4; cx++)
            for (int cz = (z - r) >> 4; cz <= (z + r) >> 4; cz++)
                CHANGED.put(net.minecraft.world.level.ChunkPos.m_45589_(cx, cz), ep);
        // CHANGED переполнился: сбрасываем все кэши, после чего маркеры больше не нужны.
        if (CHANGED.size() > 50_000) {
            JumpCache[] all;
            // The set is copied under the lock and the maps are cleared outside it, because
            // WeakHashMap is not thread-safe.
            synchronized (ALL) { all = ALL.toArray(new JumpCache[0]); }
            for (var c : all) c.map.clear();
            // CHANGED is cleared only after every map is emptied. Otherwise an entry with an old
            // epoch could survive with no marker left to reject it.
            CHANGED.clear();
        }
    }
}
