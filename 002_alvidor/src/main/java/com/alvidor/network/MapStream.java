package com.alvidor.network;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alvidor.AlviDor;

import java.io.File;
import java.nio.charset.StandardCharsets;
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

/** Отдача файлов карты с сервера на клиент кусками по 8 КБ, с чтением с диска фоном.
 *  На каждый тик игроку начисляется бюджет в байтах; кусков уходит столько,
 *  сколько позволяет бюджет и запись в канал. Свой клиент получает быстрее,
 *  удалённый — медленнее.
 *
 *  3 — сопутствующий (kenshi_map.json) приходит урезанным: без списков
 *      городов и деревень.
 *
 *  Кэш — со слепком по mtime и размеру: изменённый файл перечитывается. */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MapStream {
    /**
     * Chunk size in bytes. A 20000-byte file goes out as three chunks: 8192, 8192 and 3616.
     */
    private static final int CHUNK = 8192;
    // полоса в байтах в секунду для удалённого клиента
    private static final int BYTES_PER_SEC = 128 * 1024;
    // полоса в байтах в секунду для владельца одиночного мира
    private static final int LOCAL_BYTES_PER_SEC = 16 * 1024 * 1024;
    private static final int BYTES_PER_TICK = BYTES_PER_SEC / 20;
    static final String[] FILES = {
        "kenshi_map.png", "kenshi_biomes.png", "kenshi_factions.png", "kenshi_map.json"
    };
    private static final int FACTIONS = 2;
    /** Индекс сопутствующего json; перед отправкой из него срезаются поселения. */
    private static final int SIDECAR = 3;

    /** Сопутствующий без сведений о городах и деревнях. */
    static byte[] withoutSettlements(byte[] json) {
        // Throws if the text is not a JSON object. The reader thread catches that, and the file
        // then counts as unread.
        JsonObject root = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
        root.remove("cities");
        root.remove("villages");
        return root.toString().getBytes(StandardCharsets.UTF_8);
    }

    private MapStream() {}

    /**
     * A cache entry holds the bytes as sent, plus the file's mtime and length at the time it was
     * read.
     */
    private record Cached(byte[] data, long mtime, long size) {}

    // слепок по mtime и размеру: пересобранный файл перечитывается без рестарта
    private static final Map<Integer, Cached> CACHE = new ConcurrentHashMap<>();
    /**
     * LOADING holds the indexes being read right now, so each file has at most one reader thread.
     * WAITING collects the players to answer when that read finishes, each with the hash he
     * already holds.
     */
    private static final Set<Integer> LOADING = ConcurrentHashMap.newKeySet();
    private static final Map<Integer, Map<UUID, Long>> WAITING = new ConcurrentHashMap<>();

    private static final class Transfer {
        final int which;
        final byte[] data;
        final int total;
        int seq;
        Transfer(int which, byte[] data) {
            this.which = which;
            this.data = data;
            // Ceiling division with a floor of 1, so an empty file still sends one empty chunk
            // with total 1.
            this.total = Math.max(1, (data.length + CHUNK - 1) / CHUNK);
        }
    }

    private static final Map<UUID, Deque<Transfer>> QUEUES = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> CREDIT = new ConcurrentHashMap<>();

    /** -7 в поле seq — «карта не менялась, оставь свою»: тело не шлём. */
    public static final int SEQ_UP_TO_DATE = -7;

    /** Отпечаток: CRC32 данных, в старших битах сложенный по XOR с длиной. */
    public static long hashOf(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        // The CRC fills the low 32 bits and the length the high 32. Empty data hashes to 0, the
        // same as "no hash", so it is always sent in full.
        return crc.getValue() ^ ((long) data.length << 32);
    }

    /** Без отпечатка — тело уезжает всегда. */
    public static void request(ServerPlayer sp, int which) { request(sp, which, 0L); }

    /** @param haveHash отпечаток уже лежащего у клиента; 0 — прислать без сравнения.
     *  Ответ — либо тело, либо один пустой кадр с sequence == SEQ_UP_TO_DATE,
     *  либо пустой кадр с total == 0, если файла нет или он не прочитан. */
    public static void request(ServerPlayer sp, int which, long haveHash) {
        if (which < 0 || which >= FILES.length) return;
        // файл фракций клиенту не отдаётся
        if (which == FACTIONS) return;
        Deque<Transfer> q = QUEUES.get(sp.m_20148_());
        // A file already queued for this player is not queued a second time.
        if (q != null) for (Transfer t : q) if (t.which == which) return;

        File f = sp.m_20194_().m_129843_(LevelResource.f_78182_).resolve(FILES[which]).toFile();
        if (!f.exists()) {
            KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                new MapChunkPacket(which, 0, 0, new byte[0]));
            return;
        }
        Cached c = CACHE.get(which);
        // Any change in mtime or length invalidates the cached copy.
        if (c == null || c.mtime != f.lastModified() || c.size != f.length()) {
            // файл читается в фоновом потоке, ответ ждущим — в основном потоке сервера
            WAITING.computeIfAbsent(which, k -> new ConcurrentHashMap<>()).put(sp.m_20148_(), haveHash);
            // Only the first requester starts a read; later ones just wait for its result.
            if (!LOADING.add(which)) return;
            MinecraftServer srv = sp.m_20194_();
            Thread th = new Thread(() -> {
                byte[] data = null;
                // The stamp is taken before reading. A write that lands during the read leaves an
                // older stamp, so the next request reads the file again.
                long mtime = f.lastModified();
                long size = f.length();
                try {
                    byte[] raw = Files.readAllBytes(f.toPath());
                    // урезаем до кэширования — в кэше лежит уже отправляемое тело
                    data = which == SIDECAR ? withoutSettlements(raw) : raw;
                } catch (Exception e) {
                    AlviDor.LOGGER.error("[MapStream] не прочитан {}", f, e);
                }
                final byte[] loaded = data;
                // Results are handed over on the server thread, where the queues and the tick loop
                // run.
                srv.execute(() -> {
                    LOADING.remove(which);
                    Map<UUID, Long> waiting = WAITING.remove(which);
                    // A failed read is not cached, so the next request tries again.
                    if (loaded != null) CACHE.put(which, new Cached(loaded, mtime, size));
                    if (waiting == null) return;
                    for (UUID id : waiting.keySet()) {
                        ServerPlayer p = srv.m_6846_().m_11259_(id);
                        if (p == null) continue;
                        if (loaded == null) {
                            KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                                new MapChunkPacket(which, 0, 0, new byte[0]));
                        } else if (waiting.get(id) != 0L && waiting.get(id) == hashOf(loaded)) {
                            KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                                new MapChunkPacket(which, SEQ_UP_TO_DATE, 0, new byte[0]));
                        } else enqueue(id, new Transfer(which, loaded));
                    }
                });
            }, "kenshi-map-read");
            // Daemon, so a stuck read does not keep the JVM alive at shutdown.
            th.setDaemon(true);
            th.setPriority(Thread.MIN_PRIORITY);
            th.start();
            return;
        }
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

    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, in the end phase.
        if (event.phase != TickEvent.Phase.END) return;
        if (QUEUES.isEmpty()) return;
        MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
        if (srv == null) return;
        // Iterates over a copy because entries are removed inside the loop.
        for (Map.Entry<UUID, Deque<Transfer>> e : new HashSet<>(QUEUES.entrySet())) {
            ServerPlayer sp = srv.m_6846_().m_11259_(e.getKey());
            if (sp == null) {
                QUEUES.remove(e.getKey());
                continue;
            }
            Deque<Transfer> q = e.getValue();
            // свой хост отдаёт на всю полосу, удалённый — на скромную
            boolean local = srv.m_7779_(sp.m_36316_());
            int perSec = local ? LOCAL_BYTES_PER_SEC : BYTES_PER_SEC;
            int perTick = perSec / 20;
            // Credit builds up each tick and is capped at one second's worth, so a stalled channel
            // bursts at most one second of data. A remote player gets 131072 / 20 = 6553 bytes per
            // tick, less than one chunk, so a chunk leaves about every 1.25 ticks. A local owner
            // gets 838860 per tick, about 102 chunks.
            int credit = Math.min(CREDIT.getOrDefault(e.getKey(), 0) + perTick, perSec);
            // A chunk needs a full CHUNK of credit even when the last one is shorter. If the
            // channel is not writable, sending stops and the credit is kept.
            while (!q.isEmpty() && credit >= CHUNK && NetChannels.isWritable(sp)) {
                Transfer t = q.peek();
                int off = t.seq * CHUNK;
                // max(0, ...) gives a zero-length part for empty data.
                int len = Math.min(CHUNK, Math.max(0, t.data.length - off));
                byte[] part = new byte[len];
                System.arraycopy(t.data, off, part, 0, len);
                ServerPlayer target = sp;
                KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> target),
                    new MapChunkPacket(t.which, t.seq, t.total, part));
                credit -= len;
                if (++t.seq >= t.total) q.poll();
            }
            // Credit is dropped along with the queue, so the next transfer starts from zero.
            if (q.isEmpty()) {
                QUEUES.remove(e.getKey());
                CREDIT.remove(e.getKey());
            } else CREDIT.put(e.getKey(), credit);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().m_20148_();
        QUEUES.remove(id);
        CREDIT.remove(id);
        // Also removes the player from any read still in progress.
        for (Map<UUID, Long> s : WAITING.values()) s.remove(id);
    }
}
