package com.alvidor.client;

import com.alvidor.cosmetic.Halo;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

/**
 * Клиентская таблица «UUID → ореол»: назначенные сервером ореолы поверх
 * встроенных по имени.
 */
public final class HaloState {

    private HaloState() {}

    private static final Map<UUID, Halo> OVERRIDE = new ConcurrentHashMap<>();

    /** Задать или снять назначенный ореол игрока. */
    public static void accept(UUID player, Halo halo, boolean clear) {
        // When clear is true the halo argument is ignored. Otherwise it must not be null, because
        // ConcurrentHashMap rejects null values.
        if (clear) OVERRIDE.remove(player);
        else OVERRIDE.put(player, halo);
    }

    /** Ореол игрока: назначенный сервером, иначе встроенный по имени профиля. */
    public static Halo of(Player player) {
        Halo forced = OVERRIDE.get(player.m_20148_());
        // A server-assigned halo wins. Once it is cleared, the name lookup applies again.
        if (forced != null) return forced;
        return Halo.byName(player.m_36316_().getName());
    }

    /** Сброс всех назначений. */
    public static void clear() { OVERRIDE.clear(); }
}
