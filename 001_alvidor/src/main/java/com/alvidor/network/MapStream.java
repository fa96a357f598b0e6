/*
 * Serves the four map files to players as MapChunkPacket pieces of up to 8 KiB, throttled per
 * player. request answers a missing file with an empty packet whose total is 0, and a matching
 * client hash with SEQ_UP_TO_DATE. Otherwise it queues a Transfer from CACHE, or, when the cached
 * copy is stale, adds the player to WAITING and starts a reader thread unless one is already
 * running for that file. The reader passes its bytes back through the server's execute, which
 * fills CACHE and dispatches each waiting player still online the same way. onServerTick drains
 * each player's queue in order under a byte credit, and onLogout drops a leaving player's state.
 */
package com.alvidor.network;

import com.alvidor.AlviDor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Потоковая доставка файлов карты клиенту.
 *
 * <p>Файл читается в фоновом потоке (ленивый кеш, перечитывается лишь
 * при смене размера/времени файла), затем порциями по {@link #CHUNK} байт
 * выталкивается в {@link MapChunkPacket} через per-tick «кредит» — бюджет
 * байт на игрока. Бюджеты: локальный владелец — щедрый, остальные — скромный.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MapStream {

    /** Сколько байт в одном пакете. */
    private static final int CHUNK = 8 * 1024;

    /** Скорость для обычных игроков — потолок нагрузки. */
    private static final int BYTES_PER_SEC = 128 * 1024;
    /**
     * Integer division gives 131072 / 20 = 6553 bytes, which is less than one CHUNK, so an
     * ordinary player needs credit from two ticks before the first packet can go out.
     */
    private static final int BYTES_PER_TICK = BYTES_PER_SEC / 20; // 6.4 КБ/тик

    /** Локальный SP — почти безлимитно. */
    private static final int LOCAL_BYTES_PER_SEC = 16 * 1024 * 1024;

    /** CRC32 с длиной в старших битах — лёгкий «идентификатор» версии файла. */
    public static long hashOf(byte[] data) {
        // CRC32 yields only 32 bits, so XOR-ing the length shifted by 32 fills the upper half
        // without touching them. For a 3-byte array the result is the CRC value with 3 in bits 32
        // and up.
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue() ^ ((long) data.length << 32);
    }

    /** Имена файлов. Индекс = {@code which}. */
    static final String[] FILES = {
        "kenshi_map.png",
        "kenshi_biomes.png",
        "kenshi_factions.png",
        "kenshi_map.json",
    };

    private MapStream() {}

    /**
     * mtime and size together are the staleness key: a cached copy is reused only while both still
     * match the file.
     */
    private record Cached(byte[] data, long mtime, long size) {}

    /**
     * Keyed by the index into FILES and written only from the task run on the server thread after
     * a read.
     */
    private static final Map<Integer, Cached> CACHE = new ConcurrentHashMap<>();
    /** Какие {@code which} сейчас читаются с диска. */
    private static final Set<Integer> LOADING = ConcurrentHashMap.newKeySet();
    /** Запросы, ожидающие загрузки, по which → игроки. */
    private static final Map<Integer, Set<UUID>> WAITING = new ConcurrentHashMap<>();
    /** Хеши версий у ожидающих игроков, по which → игрок → хеш. */
    private static final Map<Integer, Map<UUID, Long>> WAITING_HASH = new ConcurrentHashMap<>();

    /** Передача одного файла: данные и номер следующего чанка. */
    private static final class Transfer {
        final int which;
        final byte[] data;
        final int total;  // всего чанков
        int seq;          // номер следующего чанка к отправке

        Transfer(int which, byte[] data) {
            this.which = which;
            this.data = data;
            // Ceiling division with a floor of one, so an empty file still produces one
            // zero-length chunk. For example, 20000 bytes gives (20000 + 8191) / 8192 = 3 chunks,
            // the last holding 3616 bytes.
            this.total = Math.max(1, (data.length + CHUNK - 1) / CHUNK);
        }
    }

    /**
     * Transfers queued per player, sent strictly head first, so a second file starts only after
     * the first has gone out completely.
     */
    private static final Map<UUID, Deque<Transfer>> QUEUES = new ConcurrentHashMap<>();
    /** Накопленный бюджет байт на игрока. */
    private static final Map<UUID, Integer> CREDIT = new ConcurrentHashMap<>();

    /** seq-плейсхолдер для "файл уже у клиента актуальной версии". */
    public static final int SEQ_UP_TO_DATE = -7;

    /** Запрос файла which игроком. haveHash — хеш версии, что уже есть у клиента
     *  (0 — неизвестен); при совпадении повторная передача пропускается. */
    public static void request(ServerPlayer sp, int which) {
        request(sp, which, 0L);
    }

    /**
     * The bounds check has to come first, because which is used directly as an index into FILES.
     */
    public static void request(ServerPlayer sp, int which, long haveHash) {
        if (which < 0 || which >= FILES.length) return;

        // Уже стоит в очереди? — пропускаем дубль.
        Deque<Transfer> q = QUEUES.get(sp.m_20148_());
        // The duplicate check only looks at queued transfers. A player already in WAITING for this
        // file is simply added to that set again, which leaves it unchanged, while the stored hash
        // is overwritten by the new one.
        if (q != null) {
            for (Transfer t : q) if (t.which == which) return;
        }

        File f = sp.m_20194_().m_129843_(LevelResource.f_78182_)
                .resolve(FILES[which]).toFile();
        // A file that does not exist is answered at once with seq 0, total 0 and no bytes, and
        // nothing is cached.
        if (!f.exists()) {
            KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                    new MapChunkPacket(which, 0, 0, new byte[0]));
            return;
        }

        Cached c = CACHE.get(which);
        // A stale or absent cache entry makes the player wait. The hash is stored before the set
        // entry so that the reader's callback finds it.
        if (c == null || c.mtime != f.lastModified() || c.size != f.length()) {
            WAITING_HASH.computeIfAbsent(which, k -> new ConcurrentHashMap<>()).put(sp.m_20148_(), haveHash);
            WAITING.computeIfAbsent(which, k -> ConcurrentHashMap.newKeySet()).add(sp.m_20148_());
            // add returns false while a read of this file is already in flight; that read will
            // also serve the player just added.
            if (!LOADING.add(which)) return;

            MinecraftServer srv = sp.m_20194_();
            Thread th = new Thread(() -> {
                byte[] data = null;
                // The timestamp and size are taken before the read, so a file modified during the
                // read gets a key that no longer matches and is read again on the next request.
                long mtime = f.lastModified();
                long size = f.length();
                try {
                    data = Files.readAllBytes(f.toPath());
                } catch (Exception e) {
                    AlviDor.LOGGER.error("[MapStream] не прочитан {}", f, e);
                }
                final byte[] loaded = data;
                // The rest runs on the server thread. LOADING, WAITING and WAITING_HASH are
                // cleared together, so a later request starts a new read. A failed read leaves the
                // old cache entry in place.
                srv.execute(() -> {
                    LOADING.remove(which);
                    Set<UUID> waiting = WAITING.remove(which);
                    Map<UUID, Long> hashes = WAITING_HASH.remove(which);
                    if (loaded != null) CACHE.put(which, new Cached(loaded, mtime, size));
                    if (waiting == null) return;
                    for (UUID id : waiting) {
                        ServerPlayer p = srv.m_6846_().m_11259_(id);
                        if (p == null) continue;
                        if (loaded == null) {
                            KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                                    new MapChunkPacket(which, 0, 0, new byte[0]));
                            continue;
                        }
                        // A missing or zero hash means the client's version is unknown, so the
                        // file is sent in full.
                        long have = hashes != null ? hashes.getOrDefault(id, 0L) : 0L;
                        if (have != 0L && have == hashOf(loaded)) {
                            KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                                    new MapChunkPacket(which, SEQ_UP_TO_DATE, 0, new byte[0]));
                            continue;
                        }
                        enqueue(id, new Transfer(which, loaded));
                    }
                });
            }, "kenshi-map-read");
            th.setDaemon(true);
            th.setPriority(Thread.MIN_PRIORITY);
            th.start();
            return;
        }

        // Same up-to-date test as the reader's callback, applied here to the cached bytes.
        if (haveHash != 0L && haveHash == hashOf(c.data)) {
            KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                    new MapChunkPacket(which, SEQ_UP_TO_DATE, 0, new byte[0]));
            return;
        }

        enqueue(sp.m_20148_(), new Transfer(which, c.data));
    }

    private static void enqueue(UUID id, Transfer t) {
        QUEUES.computeIfAbsent(id, k -> new ArrayDeque<>()).add(t);
    }

    /** Каждый тик отдаёт порции из очередей игроков. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so queues drain once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (QUEUES.isEmpty()) return;
        MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
        if (srv == null) return;

        // Iterating over a copy of the entry set lets the loop remove entries from QUEUES as it
        // goes.
        for (Map.Entry<UUID, Deque<Transfer>> e : new HashSet<>(QUEUES.entrySet())) {
            ServerPlayer sp = srv.m_6846_().m_11259_(e.getKey());
            if (sp == null) {
                QUEUES.remove(e.getKey());
                continue;
            }
            Deque<Transfer> q = e.getValue();
            boolean local = srv.m_7779_(sp.m_36316_());
            // Локальный SP — щедрый бюджет (16 МБ/с). Остальные — скромный бюджет.
            int perSec = local ? LOCAL_BYTES_PER_SEC : BYTES_PER_SEC;
            int perTick = perSec / 20;
            // The credit is carried over from the previous tick, raised by one tick's allowance,
            // and capped at one second's worth. A local owner gets 838860 bytes per tick, which is
            // about 102 chunks.
            int credit = Math.min(CREDIT.getOrDefault(e.getKey(), 0) + perTick, perSec);  // кредит не больше секундного бюджета

            // A chunk is sent only while a full CHUNK of credit remains and the player's channel
            // is writable. When the channel backs up, sending stops and the unspent credit is
            // saved for later ticks.
            while (!q.isEmpty() && credit >= CHUNK && NetChannels.isWritable(sp)) {
                Transfer t = q.peek();
                int off = t.seq * CHUNK;
                // The max(0, …) keeps the length at zero for the single chunk of an empty file.
                // The last chunk of a non-empty file is shorter than CHUNK.
                int len = Math.min(CHUNK, Math.max(0, t.data.length - off));
                byte[] part = new byte[len];
                System.arraycopy(t.data, off, part, 0, len);
                ServerPlayer target = sp;
                KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> target),
                        new MapChunkPacket(t.which, t.seq, t.total, part));
                credit -= len;
                // The transfer leaves the queue only after its last chunk (seq equal to total) has
                // been sent.
                if (++t.seq >= t.total) q.poll();
            }

            // Credit is dropped together with an empty queue, so a later request starts again from
            // a single tick's allowance.
            if (q.isEmpty()) {
                QUEUES.remove(e.getKey());
                CREDIT.remove(e.getKey());
            } else {
                CREDIT.put(e.getKey(), credit);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().m_20148_();
        QUEUES.remove(id);
        CREDIT.remove(id);
        // Removing the player from every WAITING set stops a read still in flight from queueing
        // data for them. Their stored hash stays in WAITING_HASH until that read finishes.
        for (Set<UUID> s : WAITING.values()) s.remove(id);
    }
}
