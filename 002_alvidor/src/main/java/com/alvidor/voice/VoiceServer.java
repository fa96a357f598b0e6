package com.alvidor.voice;

import com.alvidor.network.KenshiPackets;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/**
 * Радио поля боя: сервер слов не разбирает — только шлёт пакет всем, кто
 * рядом, в пределах {@link #RANGE} блоков.
 */
public final class VoiceServer {

    public static final double RANGE = 48.0;
    /** Сколько кадров в секунду пропускаем от одного игрока. */
    private static final int MAX_PER_SECOND = 40;

    private VoiceServer() {}

    /** Кто слышит свой же голос — для проверки связи в одиночку. */
    private static final Set<UUID> ECHO = ConcurrentHashMap.newKeySet();

    /** Переключает эхо: {@code true} — включено. */
    public static boolean toggleEcho(UUID id) {
        // remove() returning true means echo was on, so this call turns it off.
        if (ECHO.remove(id)) {
            return false;
        }
        ECHO.add(id);
        return true;
    }

    /** [начало окна мс, кадры в окне]. */
    private static final Map<UUID, long[]> BUDGET = new ConcurrentHashMap<>();

    static void relay(ServerPlayer from, byte[] data) {
        // allow() comes last, so empty frames and rejected senders don't use up the per-second
        // budget.
        if (data.length == 0 || !from.m_6084_() || !allow(from.m_20148_())) {
            return;
        }
        // One packet object is built here and sent to every listener.
        VoiceDownPacket out = new VoiceDownPacket(from.m_19879_(), data);
        // The loop below skips the speaker, so echo never doubles the frame.
        if (ECHO.contains(from.m_20148_())) {
            KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> from), out);
        }
        // This is compared with squared distance, so no root is taken per listener: 48 blocks
        // gives 2304.
        double r2 = RANGE * RANGE;
        // Only players in the speaker's own level are considered.
        for (ServerPlayer to : from.m_284548_().m_6907_()) {
            if (to != from && to.m_20280_(from) <= r2) {
                KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> to), out);
            }
        }
    }

    private static boolean allow(UUID id) {
        long now = System.currentTimeMillis();
        // The window is fixed, not sliding: it restarts on the first frame 1000 ms or more after
        // its start. Frames past 40 are dropped until then.
        long[] w = BUDGET.computeIfAbsent(id, k -> new long[]{now, 0});
        if (now - w[0] >= 1000) {
            w[0] = now;
            w[1] = 0;
        }
        return ++w[1] <= MAX_PER_SECOND;
    }

    /**
     * This clears per-player state so the maps don't keep entries for players who left.
     */
    public static void onLogout(UUID id) {
        BUDGET.remove(id);
        ECHO.remove(id);
    }
}
