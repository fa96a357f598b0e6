package com.alvidor.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Клиентская таблица поз каждого бойца: uuid → код позы.
 *
 * NORMAL не хранится: запись удаляется. KO и SHOCK считаются «лежит» ({@link #isDown}).
 */
@OnlyIn(Dist.CLIENT)
public final class ClientKoPoseTracker {

    private ClientKoPoseTracker() {}

    public static final byte NORMAL = 0;
    public static final byte CRAWL  = 1;
    public static final byte KO     = 2;
    public static final byte SHOCK  = 3;
    public static final byte PLAYING_DEAD = 4;
    public static final byte LIMP   = 5;

    /**
     * Holds only poses other than NORMAL; a missing UUID reads as NORMAL.
     */
    private static final Map<UUID, Byte> STATES = new ConcurrentHashMap<>();

    /** Применяем позу; при её смене пересчитываем хитбокс игрока. */
    public static void applyState(UUID uuid, byte state) {
        // The old pose is read before the map changes, so the hitbox is refreshed only on a real
        // change.
        byte was = state(uuid);
        if (state == NORMAL) STATES.remove(uuid);
        else STATES.put(uuid, state);
        if (was != state) refreshHitbox(uuid);
    }

    /** Пересчитать размеры игрока под текущую позу, если он есть в клиентском мире. */
    private static void refreshHitbox(UUID uuid) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        Player p = mc.f_91073_.m_46003_(uuid);
        // Players not in the client level are skipped. Their pose is still stored and is returned
        // by later reads.
        if (p != null) p.m_6210_();
    }

    private static byte state(UUID uuid) {
        return STATES.getOrDefault(uuid, NORMAL);
    }

    public static boolean isKo      (UUID uuid) { return state(uuid) == KO; }
    public static boolean isCrawl   (UUID uuid) { return state(uuid) == CRAWL; }
    public static boolean isShock   (UUID uuid) { return state(uuid) == SHOCK; }
    public static boolean isPlayingDead(UUID uuid) { return state(uuid) == PLAYING_DEAD; }
    public static boolean isLimp    (UUID uuid) { return state(uuid) == LIMP; }
    /**
     * Only KO and SHOCK count as down. CRAWL and PLAYING_DEAD do not.
     */
    public static boolean isDown    (UUID uuid) {
        byte s = state(uuid); return s == KO || s == SHOCK;
    }

    /** Сброс всех записей. */
    public static void clear() { STATES.clear(); }
}
