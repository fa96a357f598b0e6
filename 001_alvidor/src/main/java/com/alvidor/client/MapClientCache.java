/*
 * Keeps the server's map data on the client: three PNG images (map, biomes, factions) and a
 * sidecar string. Each arrives either from per-server files on disk or as numbered chunks from the
 * server. Requests carry a hash of the disk copy and are throttled per kind, so the server can
 * answer "up to date" instead of resending. From the factions image and the latest reps array it
 * also builds a recolored relations overlay. All mutable state is shared through synchronized
 * static methods, and reset clears it back to a state where loadFromDisk runs again.
 */
package com.alvidor.client;

import com.alvidor.AlviDor;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.MapRequestPacket;
import com.alvidor.worldgen.faction.WorldFaction;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Клиентский кэш серверной карты: PNG-текстуры (основная карта + биомы +
 * фракции) и sidecar-JSON ({@link MapSidecar}). С запросом уходит хэш
 * дискового кэша, данные сохраняются на диск — повторно с сервера тянем
 * только если кэш устарел.
 */
@OnlyIn(Dist.CLIENT)
public final class MapClientCache {
    /**
     * These values serve as the which index: 0..2 address the three image arrays, 0..3 the chunk
     * buffers, and all five the request throttle and hash arrays.
     */
    public static final int MAP = 0;
    public static final int BIOMES = 1;
    public static final int FACTIONS = 2;
    public static final int SIDECAR = 3;
    public static final int REPS = 4;

    private static final ResourceLocation[] RLS = {
            new ResourceLocation("alvidor", "netmap/main"),
            new ResourceLocation("alvidor", "netmap/biomes"),
            new ResourceLocation("alvidor", "netmap/factions")
    };
    private static final ResourceLocation REL_RL = new ResourceLocation("alvidor", "netmap/relations");
    private static final DynamicTexture[] TEXS = new DynamicTexture[3];
    private static final NativeImage[] IMGS = new NativeImage[3];
    private static DynamicTexture relTex;
    private static String sidecar;
    /**
     * Volatile because isReady reads it without the class lock.
     */
    private static volatile boolean confirmed;
    /** Отношения к фракциям по индексу {@code FactionId.ordinal()}. */
    private static int[] reps;

    public static boolean isReady() { return confirmed; }

    /**
     * Per kind, the chunk slots of a transfer still being assembled; null when no transfer is in
     * progress.
     */
    private static final byte[][][] parts = new byte[4][][];
    private static final int[] expected = new int[4];
    /**
     * Earliest System.currentTimeMillis at which request may send again for each kind.
     */
    private static final long[] nextReq = new long[5];

    /** Хэш дискового кэша; уходит с запросом, чтобы сервер мог ответить «актуально». */
    private static final long[] diskHash = new long[5];
    private static boolean diskLoaded;

    private MapClientCache() {}

    /** Директория дискового кэша для текущего сервера. */
    private static Path cacheDir() {
        Minecraft mc = Minecraft.m_91087_();
        String key;
        // The key is hashed into a hex folder name so any string is usable as a path element.
        // Integer.toHexString prints a hashCode of -1 as "ffffffff".
        if (mc.m_91089_() != null) key = mc.m_91089_().f_105363_;
        else if (mc.m_91092_() != null)
            key = "sp_" + mc.m_91092_().m_129910_().m_5462_();
        else key = "unknown";
        String safe = Integer.toHexString(key.hashCode());
        return mc.f_91069_.toPath().resolve("alvidor").resolve("mapcache").resolve(safe);
    }

    private static Path cacheFile(int which) {
        return cacheDir().resolve("map_" + worldKey() + "_" + which + ".bin");
    }

    /** Стабильный ключ мира: имя SP-мира или ip сервера. */
    private static String worldKey() {
        Minecraft mc = Minecraft.m_91087_();
        String raw = null;
        if (mc.m_91092_() != null)
            raw = mc.m_91092_().m_129910_().m_5462_();
        else if (mc.m_91089_() != null)
            raw = mc.m_91089_().f_105363_;
        if (raw == null || raw.isEmpty()) return "unknown";
        // Masking to 32 unsigned bits keeps the hex short and sign-free: a hashCode of -1 becomes
        // "ffffffff" instead of sixteen f's.
        return Long.toHexString(raw.hashCode() & 0xFFFFFFFFL);
    }

    /**
     * The CRC fills the low 32 bits and the length is XORed into the high bits, so equal CRCs of
     * different lengths still differ. For example, a 5-byte payload adds 0x500000000.
     */
    private static long hashOf(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        // длина — в старших битах
        return crc.getValue() ^ (((long) data.length) << 32);
    }

    /** Загружает карты с диска и запрашивает у сервера их актуальность. */
    public static synchronized void loadFromDisk() {
        if (diskLoaded) return;
        // Set first so a repeat call does nothing until reset clears it. After a server reset
        // signal, forceRefresh skips the disk entirely, and data is then fetched by the lazy
        // requests in texture and sidecar.
        diskLoaded = true;
        if (forceRefresh) return;
        // Only kinds 0..SIDECAR are persisted; reps are never read from disk.
        for (int which = 0; which <= SIDECAR; which++) {
            try {
                Path f = cacheFile(which);
                if (!Files.exists(f)) continue;
                byte[] data = Files.readAllBytes(f);
                // An empty file is skipped and leaves the hash at 0.
                if (data.length == 0) continue;
                diskHash[which] = hashOf(data);
                // Loading before the request lets the cached image show at once. The request that
                // follows carries the new hash.
                complete(which, data);
            } catch (Exception e) {
                AlviDor.LOGGER.warn("[map] кэш не прочитан: {}", e.toString());
            }
            // Runs for every kind, even when the file is missing or unreadable.
            request(which);
        }
    }

    private static boolean forceRefresh = false; // сброс-кэш флаг

    private static void saveToDisk(int which, byte[] data) {
        try {
            Path f = cacheFile(which);
            Files.createDirectories(f.getParent());
            Files.write(f, data);
            // The hash changes only after a successful write; on failure the previous hash stays.
            diskHash[which] = hashOf(data);
        } catch (Exception e) {
            AlviDor.LOGGER.warn("[map] кэш не сохранён: {}", e.toString());
        }
    }

    public static synchronized ResourceLocation texture(int which) {
        // Only the three image kinds can return a location; SIDECAR and REPS just trigger a
        // request and yield null.
        if (which < 3 && TEXS[which] != null) return RLS[which];
        request(which);
        return null;
    }
    /**
     * Returns 0 until an image has loaded; which must be below 3.
     */
    public static synchronized int texW(int which) { return IMGS[which] != null ? IMGS[which].m_84982_() : 0; }
    public static synchronized int texH(int which) { return IMGS[which] != null ? IMGS[which].m_85084_() : 0; }

    public static synchronized String sidecar() {
        if (sidecar == null) request(SIDECAR);
        return sidecar;
    }

    public static synchronized void request(int which) {
        long now = System.currentTimeMillis();
        // The window is moved forward before the connection check, so even without a connection
        // the next attempt waits. For example, a call at t=10000 blocks calls until t=14000.
        if (now < nextReq[which]) return;
        nextReq[which] = now + 4000L;
        if (Minecraft.m_91087_().m_91403_() != null)
            KenshiPackets.CHANNEL.sendToServer(new MapRequestPacket(which, diskHash[which]));
    }

    public static synchronized void onChunk(int which, int seq, int total, byte[] data) {
        // Arrives as which == -1. forceRefresh is set after reset so the next loadFromDisk ignores
        // the disk files.
        if (which == -1) { reset(); forceRefresh = true; return; } // сброс: заново с сервера
        if (which < 0 || which > SIDECAR) return;
        if (seq == -7) { // дисковый кэш клиента актуален
            // The disk copy is confirmed current, so the next request for this kind waits ten
            // minutes.
            nextReq[which] = System.currentTimeMillis() + 600_000L;
            if (which == SIDECAR) confirmed = true;
            return;
        }
        if (total <= 0) { // пустой ответ: повторный запрос не раньше чем через 6 с
            nextReq[which] = System.currentTimeMillis() + 6_000L;
            return;
        }
        // A changed total starts a new buffer and discards chunks received under the old count.
        if (parts[which] == null || expected[which] != total) {
            parts[which] = new byte[total][];
            expected[which] = total;
        }
        // Checked after allocation, so an out-of-range seq still leaves a buffer sized for total.
        if (seq < 0 || seq >= total) return;
        parts[which][seq] = data;
        // Waits until every slot is filled; a repeated seq simply overwrites its slot.
        for (byte[] p : parts[which]) if (p == null) return;
        int len = 0;
        // Chunks of 100, 100 and 40 bytes give len 240 and are joined in seq order.
        for (byte[] p : parts[which]) len += p.length;
        byte[] all = new byte[len];
        int off = 0;
        for (byte[] p : parts[which]) { System.arraycopy(p, 0, all, off, p.length); off += p.length; }
        // Cleared before saving so the next transfer of this kind starts from empty slots.
        parts[which] = null;
        saveToDisk(which, all);
        // Cleared after any completed kind, so later loadFromDisk calls may read the disk again.
        forceRefresh = false;
        complete(which, all);
    }

    private static void complete(int which, byte[] bytes) {
        if (which == SIDECAR) {
            sidecar = new String(bytes, StandardCharsets.UTF_8);
            confirmed = true;
        } else {
            try {
                // If decoding throws, nothing is assigned and the previous image and texture stay
                // in place.
                NativeImage ni = NativeImage.m_85058_(new ByteArrayInputStream(bytes));
                IMGS[which] = ni;
                TEXS[which] = new DynamicTexture(ni);
                Minecraft.m_91087_().m_91097_().m_118495_(RLS[which], TEXS[which]);
                TEXS[which].m_117960_(true, false);
                // A new factions image forces relations to rebuild its overlay on the next call.
                if (which == FACTIONS) relTex = null; // карта отношений пересоберётся
            } catch (Exception ignored) { }
        }
    }

    // ---- relations: recolored faction overlay ----

    /** Счётчик обновлений reps (-> перерисовка карты отношений). */
    private static int repsVersion;
    public static synchronized int repsVersion() { return repsVersion; }

    public static synchronized void onReps(int[] r) {
        // A changed array drops the overlay and bumps the version; an equal array keeps both.
        // Arrays.equals returns false when reps is still null and r is not, so the first arrival
        // counts as a change.
        if (!Arrays.equals(reps, r)) { relTex = null; repsVersion++; }
        reps = r;
    }

    /** Полупрозрачный ARGB-тинт фракции под текущее отношение к игроку:
     *  WAR -> красный, ENEMY -> оранжевый, ALLY -> зелёный, NEUTRAL ->
     *  0 (без тинта). */
    public static synchronized int relationTintFor(FactionId fid) {
        FactionManager.RelationTier tier = relationTierFor(fid);
        return switch (tier) {
            // Alpha 0x90 here is stronger than the 0x50 used for overlay pixels in relations.
            case WAR     -> 0x90E0453C; //  красный, полу-прозрачный
            case ENEMY   -> 0x90E09A3C;  //  оранжевый
            case ALLY    -> 0x9046D060;   //  зелёный
            case NEUTRAL -> 0x00000000;
        };
    }

    /** Тир отношения к фракции по последним reps; NEUTRAL, пока reps
     *  ещё не пришли. */
    public static synchronized FactionManager.RelationTier relationTierFor(FactionId fid) {
        request(REPS);
        if (reps == null) return FactionManager.RelationTier.NEUTRAL;
        // An ordinal past the end uses the last entry: with three entries, ordinal 5 reads index
        // 2.
        int rel = reps[Math.min(fid.ordinal(), reps.length - 1)];
        return FactionManager.relationTier(rel);
    }

    /** Карта фракций, перекрашенная по отношениям: пиксели цвета фракции
     *  получают цвет её тира (WAR / ENEMY / ALLY), NEUTRAL — прозрачные.
     *  Возвращает null, если серверных данных ещё нет (повторим позже). */
    public static synchronized ResourceLocation relations() {
        request(REPS);
        // Each call re-requests reps, throttled as in request; a cached overlay is returned until
        // onReps or a new factions image clears it.
        if (relTex != null) return REL_RL;
        if (IMGS[FACTIONS] == null) { request(FACTIONS); return null; }
        if (reps == null) { request(REPS); return null; }
        // цвет фракции (RGB) -> цвет тира (ABGR)
        Map<Integer, Integer> recolor = new HashMap<>();
        for (WorldFaction wf : WorldFaction.values()) {
            FactionId fid = wf.toFactionId();
            if (fid == FactionId.NONE) continue; // без фракции — нечего красить
            int rel = reps[Math.min(fid.ordinal(), reps.length - 1)];
            FactionManager.RelationTier tier = FactionManager.relationTier(rel);
            int col = switch (tier) {
                case WAR     -> 0x50E0453C; //  красный (полу-прозр.)
                case ENEMY   -> 0x50E09A3C;  //  оранжевый
                case ALLY    -> 0x5046D060;   //  зелёный
                case NEUTRAL -> 0x00000000;
            };
            // ключ — RGB без альфы
            recolor.put(wf.color & 0xFFFFFF, col == 0 ? 0 : argbToAbgr(col));
        }
        // перекрашиваем копию faction-картинки
        NativeImage src = IMGS[FACTIONS];
        NativeImage out = new NativeImage(src.m_84982_(), src.m_85084_(), false);
        for (int y = 0; y < src.m_85084_(); y++)
            for (int x = 0; x < src.m_84982_(); x++) {
                int p = src.m_84985_(x, y);
                // Alpha sits in the top byte in both ABGR and ARGB, so no conversion is needed for
                // this test.
                int a = (p >>> 24);
                if (a == 0) { out.m_84988_(x, y, 0); continue; }
                //  NativeImage хранит ABGR. Server-palette живёт в ARGB.
                //
                // ABGR -> RGB для поиска в recolor.
                int rgb = ((p & 0xFF) << 16)       // r из byte 0
                        | (p & 0xFF00)              // g из byte 1
                        | ((p >> 16) & 0xFF);       // b из byte 2
                // Pixels whose colour belongs to no faction become transparent.
                out.m_84988_(x, y, recolor.getOrDefault(rgb, 0));
            }
        // Each rebuild registers a new texture under the same REL_RL location.
        relTex = new DynamicTexture(out);
        Minecraft.m_91087_().m_91097_().m_118495_(REL_RL, relTex);
        return REL_RL;
    }

    /** packed ARGB int -> NativeImage int (ABGR). */
    private static int argbToAbgr(int argb) {
        int a = argb >>> 24;
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        // For example, 0x50E0453C gives a=0x50, r=0xE0, g=0x45, b=0x3C and becomes 0x503C45E0.
        return (a << 24) | (b << 16) | (g << 8) | r;
    }

    /**
     * Clears images, sidecar, reps, buffers, throttles and hashes; repsVersion, expected and
     * forceRefresh keep their values. Clearing diskLoaded lets the next loadFromDisk read the
     * files again.
     */
    public static synchronized void reset() {
        for (int i = 0; i < 3; i++) { TEXS[i] = null; IMGS[i] = null; }
        relTex = null;
        sidecar = null;
        confirmed = false;
        reps = null;
        for (int i = 0; i < parts.length; i++) parts[i] = null;
        Arrays.fill(nextReq, 0L);
        diskLoaded = false;
        Arrays.fill(diskHash, 0L);
    }
}
