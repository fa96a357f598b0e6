/*
 * Collects world statistics at the end of each pass, and onPassEnd decides what is due from a
 * single timestamp. Each second it writes one world row per dimension, the visor second and the
 * outbound packet rows. Every ten seconds it reports mod allocations, background tasks and bus
 * events. Every thirty seconds it queues all levels for a census. A census is also queued by a
 * sudden jump in the top world's chunk count, and queued levels are then processed one per pass.
 */
package com.alvidor.diag.prof;

import com.alvidor.diag.ChunkCensus;
import com.alvidor.diag.prof.kcp.Ev;
import com.alvidor.diag.prof.kcp.Table;
import com.alvidor.event.KenshiServices;
import com.alvidor.mixin.prof.EntitySectionManagerProfAccessor;
import com.alvidor.mixin.prof.LevelTickersProfAccessor;
import com.alvidor.mixin.prof.ServerLevelProfAccessor;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ObjIntConsumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Раз в секунду пишет строку по каждому измерению (чанки, сущности, игроки),
 * отдельным событием - резкий скачок числа чанков, раз в 30 секунд -
 * перепись чанков и сущностей.
 */
final class WorldSampler {

    /**
     * Interval for the per-second rows, in nanoseconds, compared against the now values passed to
     * onPassEnd.
     */
    private static final long SECOND_NS = 1_000_000_000L;
    /**
     * перепись чанков и сущностей всех миров - раз в полминуты
     */
    private static final long CENSUS_NS = 30_000_000_000L;

    /**
     * Shared session that supplies the recorder, the key dictionary, the event builder and the
     * world, net and census tables.
     */
    private final Session s;
    /**
     * All three timers start at construction, so the first second, ten-second and census reports
     * come one full interval after the sampler is created.
     */
    private long lastSecondNs = System.nanoTime();
    private long lastCensusNs = System.nanoTime();
    private long lastAllocNs = System.nanoTime();

    /**
     * миры, ждущие переписи: по одному миру за проход
     */
    private final List<ServerLevel> censusQueue = new ArrayList<>();

    /**
     * кэш ключей словаря сессии по строке, не больше 100 000 записей
     */
    private final Object2IntOpenHashMap<String> keyCache = new Object2IntOpenHashMap<>();

    /**
     * The cache returns -1 on a miss, and key() treats any negative value as absent.
     */
    WorldSampler(Session s) {
        this.s = s;
        keyCache.defaultReturnValue(-1);
    }

    /**
     * Caches session keys by string so repeated dimension, type and class names skip s.key. Once
     * the cache holds 100 000 entries, new strings still get a key from the session but are no
     * longer cached.
     */
    private int key(String v) {
        int k = keyCache.getInt(v);
        if (k < 0) {
            k = s.key(v);
            if (keyCache.size() < 100_000) keyCache.put(v, k);
        }
        return k;
    }

    /**
     * вызывается в конце прохода; now - общая метка времени для всех замеров
     */
    void onPassEnd(long now) {
        // Only one queued level is processed per pass, taken from the end of the list, so a full
        // census is spread over as many passes as there are levels.
        if (!censusQueue.isEmpty()) {
            censusOne(now, censusQueue.remove(censusQueue.size() - 1));
        }
        // The window is the real elapsed time and not a fixed one second. For example, a gap of
        // 1.3e9 ns gives window 1.3, and the visor receives that value.
        if (now - lastSecondNs >= SECOND_NS) {
            double window = (now - lastSecondNs) / 1.0e9;
            lastSecondNs = now;
            second(now);
            // вместе со строками мира и секунда визора, по той же метке времени
            s.visor.second(now, window);
            net(now);
        }
        // раз в десять секунд
        if (now - lastAllocNs >= 10_000_000_000L) {
            lastAllocNs = now;
            modAlloc();
            tasks();
            forgeEvents();
        }
        // Every level is queued here, including levels that censusOne will skip because they have
        // zero chunks.
        if (now - lastCensusNs >= CENSUS_NS) {
            lastCensusNs = now;
            for (ServerLevel level : s.server.m_129785_()) {
                censusQueue.add(level);
            }

            // синхронные загрузки чанков
            String sync = com.alvidor.diag.ChunkSyncLoads.drain();
            // The sync-load summary is emitted only when the drained text does not end in "=0".
            if (!sync.endsWith("=0")) {
                s.rec.emit(s.ev("chunk_sync").text(s.key("text"), sync));
            }
        }
    }

    /**
     * когда число чанков скачет сильно - пишем отдельное событие и ставим перепись
     */
    private static final int PULSE_DELTA = 1500;
    /**
     * It stays at -1 until the first second, so the first call only records a baseline and can
     * never fire a pulse.
     */
    private long prevChunks = -1L;
    private long lastPulseNs;

    /**
     * строки мира за секунду; здесь же замечаем скачок чанков верхнего мира
     */
    private void second(long now) {
        // All rows of this second share the same millisecond stamp t.
        long t = s.rec.ms(now);
        boolean first = true;

        ServerLevel overworld = s.server.m_129783_();
        long chunksNow = overworld.m_7726_().m_8482_();
        // A pulse needs a change of at least PULSE_DELTA and more than 5 s since the last pulse.
        // For example, going from 4000 to 5600 chunks gives delta 1600 and fires, while going from
        // 4000 to 5200 does not.
        if (prevChunks >= 0 && Math.abs(chunksNow - prevChunks) >= PULSE_DELTA && now - lastPulseNs > 5_000_000_000L) {
            lastPulseNs = now;
            s.rec.emit(s.ev("chunk_pulse")
                .i(s.key("delta"), chunksNow - prevChunks)
                .i(s.key("from"), prevChunks)
                .i(s.key("to"), chunksNow)
                .i(s.key("game_time"), overworld.m_46467_())
                .i(s.key("mod1200"), overworld.m_46467_() % 1200L)
            );

            // The queue is refilled only when empty, so a pulse during a running census never
            // queues a level twice.
            if (censusQueue.isEmpty()) {
                for (ServerLevel level : s.server.m_129785_()) {
                    censusQueue.add(level);
                }
            }
        }
        prevChunks = chunksNow;

        for (ServerLevel level : s.server.m_129785_()) {
            int chunks = level.m_7726_().m_8482_();
            int players = level.m_6907_().size();
            // пустышки измерения без чанков не пишем
            if (chunks == 0 && players == 0 && !first) continue;
            Table.Batch b = s.world.open();
            if (!b.begin()) break; // не влезло - дальше не пишем
            b.set(Schemas.W_T, t);
            b.set(Schemas.W_DIM, key(level.m_46472_().m_135782_().toString()));
            b.set(Schemas.W_CHUNKS, chunks);
            b.set(Schemas.W_ENTITIES, entities(level));
            b.set(Schemas.W_BE, ((LevelTickersProfAccessor) level)
                .alvidor$blockEntityTickers().size());
            b.set(Schemas.W_PLAYERS, players);
            b.set(Schemas.W_FORCED, level.m_8902_().size());
            // счёт мобов - только в первой строке
            b.set(Schemas.W_MOBS, first ? s.lastMobs : 0L);
            b.end();
            s.world.commit(now);
            first = false;
        }
    }

    /**
     * число известных UUID сущностей мира; при ошибке -1
     */
    private static int entities(ServerLevel level) {
        try {
            return ((EntitySectionManagerProfAccessor) ((ServerLevelProfAccessor) level).alvidor$entityManager())
                .alvidor$knownUuids().size();
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * 25 самых дорогих событий шины: число вызовов и время в микросекундах
     */
    private void forgeEvents() {
        // Entries are sorted by total nanoseconds, highest first, and the top 25 are kept. Each
        // entry adds two keys, "n:" with the call count and "us:" with the time, where 2_500_000
        // ns becomes 2500. Both maps are cleared after the emit, so each report covers only the
        // last ten seconds.
        if (EventCost.N.isEmpty()) return;
        Ev e = s.ev("forge_events");
        EventCost.NS.object2LongEntrySet().stream()
            .sorted((a, b) -> Long.compare(b.getLongValue(), a.getLongValue()))
            .limit(25)
            .forEach(en -> {
                String n = eventName(en.getKey());
                e.i(key("n:" + n), EventCost.N.getLong(en.getKey()))
                    .i(key("us:" + n), en.getLongValue() / 1000);
            });
        s.rec.emit(e);
        EventCost.NS.clear();
        EventCost.N.clear();
    }

    /**
     * Keeps only the part after the last '.' or '$', so "a.b.Outer$Inner" becomes "Inner". Nested
     * event classes from different outers can therefore share one key.
     */
    private static String eventName(Class<?> type) {
        String n = type.getName();
        int cut = Math.max(n.lastIndexOf('.'), n.lastIndexOf('$'));
        return n.substring(cut + 1);
    }

    /**
     * 25 самых дорогих фоновых задач: число запусков и время в микросекундах
     */
    private void tasks() {
        // Works the same way as forgeEvents, but the keys are the raw task names from
        // Prof.TASK_NS, with no name trimming.
        if (Prof.TASK_N.isEmpty()) return;
        Ev e = s.ev("tasks");
        Prof.TASK_NS.object2LongEntrySet().stream()
            .sorted((a, b) -> Long.compare(b.getLongValue(), a.getLongValue()))
            .limit(25)
            .forEach(en -> e.i(key("n:" + en.getKey()), Prof.TASK_N.getLong(en.getKey()))
                .i(key("us:" + en.getKey()), en.getLongValue() / 1000));
        s.rec.emit(e);
        Prof.TASK_N.clear();
        Prof.TASK_NS.clear();
    }

    /**
     * аллокации тел и служб мода в КиБ; службы меньше 1 КиБ пропускаются
     */
    private void modAlloc() {
        // The shift by 10 turns bytes into whole KiB and rounds down, so 5000 bytes gives 4. A
        // service with 1023 bytes or less is left out.
        Ev e = s.ev("mod_alloc").i(s.key("bodies"), com.alvidor.diag.Alloc.takeBodies() >> 10);
        KenshiServices.drainAlloc((name, bytes) -> {
            if (bytes >= 1024) e.i(key("svc:" + name), bytes >> 10);
        });
        s.rec.emit(e);
    }

    /**
     * Writes one net row per outbound packet class that PacketTap reports, and every row shares
     * the stamp t.
     */
    private void net(long now) {
        long t = s.rec.ms(now);
        com.alvidor.diag.PacketTap.drainOutbound((cls, n) -> {
            Table.Batch b = s.net.open();
            // Here return skips only the current class, while the other drained classes still try
            // to begin their own row.
            if (!b.begin()) return;
            b.set(Schemas.N_T, t);
            b.set(Schemas.N_TYPE, key(cls));
            b.set(Schemas.N_COUNT, n);
            b.end();
            s.net.commit(now);
        });
    }

    /**
     * Writes census rows of key and value for chunk tickets, chunk levels and entity counts by
     * type, all through the out consumer. A level with zero chunks produces nothing, not even a
     * bolts event.
     */
    private void censusOne(long now, ServerLevel level) {
        if (level.m_7726_().m_8482_() == 0) return; // пустышке не пишем
        long t = s.rec.ms(now);
        int dim = key(level.m_46472_().m_135782_().toString());
        ObjIntConsumer<String> out = (k, v) -> {
            Table.Batch b = s.census.open();
            if (!b.begin()) return;
            b.set(Schemas.C_T, t);
            b.set(Schemas.C_DIM, dim);
            b.set(Schemas.C_KEY, key(k));
            b.set(Schemas.C_VALUE, v);
            b.end();
            s.census.commit(now);
        };
        ChunkCensus.tickets(level, out);
        ChunkCensus.levels(level, out);

        // сущности измерения по типам и разбор молний
        typeCount.clear();
        var bolts = new com.alvidor.diag.EntityPopulationDiag();
        for (Entity e : level.m_8583_()) {
            typeCount.addTo(e.m_6095_(), 1);
            bolts.accept(e);
        }
        for (var en : typeCount.reference2IntEntrySet()) {
            out.accept("entity:" + net.minecraft.core.registries.BuiltInRegistries.f_256780_.m_7981_(en.getKey()),
                en.getIntValue());
        }
        // The bolts event is emitted only when EntityPopulationDiag has counted at least one bolt.
        // Its hot chunk is turned from a packed long into x and z coordinates.
        if (bolts.bolts > 0) {
            net.minecraft.world.level.ChunkPos c = new net.minecraft.world.level.ChunkPos(bolts.hotChunk);
            s.rec.emit(s.ev("bolts")
                .d(s.key("dim"), dim)
                .i(s.key("total"), bolts.bolts)
                .i(s.key("in_ground"), bolts.grounded)
                .i(s.key("slow_airborne"), bolts.slowAirborne)
                .i(s.key("over1200"), bolts.oldBolts)
                .i(s.key("non_ticking"), bolts.nonTicking)
                .i(s.key("oldest_ticks"), bolts.oldestAge)
                .i(s.key("hot_x"), c.f_45578_)
                .i(s.key("hot_z"), c.f_45579_)
                .i(s.key("hot_count"), bolts.hotCount));
        }
    }

    /**
     * A reference map is used so entity types are keyed by identity; it is reused across census
     * calls to avoid allocating a new map each time.
     */
    private final Reference2IntOpenHashMap<net.minecraft.world.entity.EntityType<?>> typeCount = new Reference2IntOpenHashMap<>();
}
