package com.alvidor.world;

import com.alvidor.AlviDor;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * Учёт тикающих чанков по уровням: полный статус каждого чанка (из {@code onFullChunkStatusChange})
 * и запланированные повышения статуса ({@code scheduleFullChunkPromotion}) — сколько повышение
 * ждёт, пока статус дойдёт до чанка. Раз в 1200 тиков пишет сводку в лог.
 */
public final class TickingChunks {
    private TickingChunks() {}

    /** Повышение, которое ждёт дольше, считается зависшим. */
    private static final long STUCK_TICKS = 200;
    /** Окно сводки, тиков (~минута). */
    private static final long LOG_EVERY = 1200;

    /** State of one level. Keys are {@link ChunkPos#m_45588_()}. */
    private static final class Track {
        /** Full status of every chunk above INACCESSIBLE. */
        final Long2ObjectOpenHashMap<FullChunkStatus> status = new Long2ObjectOpenHashMap<>();
        /** Game time each outstanding promotion was scheduled at. */
        final Long2LongOpenHashMap pending = new Long2LongOpenHashMap();
        long scheduled, landed, waitSum, waitMax;
        /** MIN_VALUE until the first report of the level starts the window. */
        long lastLog = Long.MIN_VALUE;
    }

    /** Weak keys, so a level dropped at server stop takes its track with it. */
    private static final Map<ServerLevel, Track> TRACKS = new WeakHashMap<>();

    /** Чанку запланировано повышение до {@code status}. */
    public static synchronized void onPromotionScheduled(ServerLevel level, ChunkPos pos, FullChunkStatus status) {
        Track t = TRACKS.computeIfAbsent(level, l -> new Track());
        long now = level.m_46467_();
        // A second promotion before the first lands keeps the earlier time, so the wait covers both.
        if (!t.pending.containsKey(pos.m_45588_())) t.pending.put(pos.m_45588_(), now);
        t.scheduled++;
        report(level, t, now);
    }

    /** Полный статус чанка сменился на {@code status}. */
    public static synchronized void onStatus(ServerLevel level, ChunkPos pos, FullChunkStatus status) {
        Track t = TRACKS.computeIfAbsent(level, l -> new Track());
        long now = level.m_46467_();
        long key = pos.m_45588_();
        FullChunkStatus was = status == FullChunkStatus.INACCESSIBLE ? t.status.remove(key) : t.status.put(key, status);
        // A rise closes the outstanding promotion; a chunk falling out of reach drops it unfinished.
        if (t.pending.containsKey(key)
                && (status == FullChunkStatus.INACCESSIBLE || was == null || status.compareTo(was) > 0)) {
            long since = t.pending.remove(key);
            if (status != FullChunkStatus.INACCESSIBLE) {
                long wait = now - since;
                t.landed++;
                t.waitSum += wait;
                t.waitMax = Math.max(t.waitMax, wait);
            }
        }
        report(level, t, now);
    }

    /** Сводка окна: сколько чанков тикает, сколько повышений и как долго они шли. */
    private static void report(ServerLevel level, Track t, long now) {
        if (t.lastLog == Long.MIN_VALUE) t.lastLog = now;
        if (now - t.lastLog < LOG_EVERY) return;
        int entity = 0, block = 0, full = 0;
        for (FullChunkStatus s : t.status.values()) {
            if (s == FullChunkStatus.ENTITY_TICKING) entity++;
            else if (s == FullChunkStatus.BLOCK_TICKING) block++;
            else full++;
        }
        int stuck = 0;
        for (Long2LongMap.Entry e : t.pending.long2LongEntrySet())
            if (now - e.getLongValue() >= STUCK_TICKS) stuck++;
        AlviDor.LOGGER.info("[ticking] {}: за {} тиков чанков тикают сущности {}, блоки {}, только загружены {}; "
                        + "повышений {}, дошло {}, ожидание ср. {} / макс. {} тиков; ждут {}, из них дольше {} тиков {}",
                level.m_46472_().m_135782_(), now - t.lastLog, entity, block, full,
                t.scheduled, t.landed, t.landed == 0 ? 0 : t.waitSum / t.landed, t.waitMax,
                t.pending.size(), STUCK_TICKS, stuck);
        // The counters cover one window each; the status map and outstanding promotions carry on.
        t.scheduled = 0; t.landed = 0; t.waitSum = 0; t.waitMax = 0;
        t.lastLog = now;
    }
}
