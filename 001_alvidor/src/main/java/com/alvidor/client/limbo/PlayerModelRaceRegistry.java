package com.alvidor.client.limbo;

import com.alvidor.AlviDor;
import com.alvidor.race.KenshiRace;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Клиентный кэш модельной расы других игроков по UUID. Игрок без записи отдаёт
 * {@code null}.
 *
 * <p><b>Wire-format {@code raceId}:</b> {@code "ENUM_NAME#variant"} (например,
 * {@code "HUMAN#0"}, {@code "HUMAN#3"}). Variant — целое, по которому
 * {@link RaceBodyRenderers#get(KenshiRace, int)} выбирает конкретную модель/текстуру.</p>
 *
 * <p><b>Потокобезопасность:</b> {@link ConcurrentHashMap}.</p>
 */
public final class PlayerModelRaceRegistry {

    /**
     * ConcurrentHashMap rejects null keys, so the player UUID passed to set, get or variantOf must
     * be non-null.
     */
    private static final Map<UUID, KenshiRace> MAP = new ConcurrentHashMap<>();
    /** Вариант модели/текстуры для каждого игрока с записанным raceId. {@code 0} —
     *  дефолт. Заполняется тем же путём, что и {@link #MAP} в {@link #set}. */
    private static final Map<UUID, Integer> VARIANT = new ConcurrentHashMap<>();

    private PlayerModelRaceRegistry() {}

    /**
     * Сохранить модельную расу игрока из wire-формата {@code "ENUM#variant"}. Пустая /
     * null строка → стереть запись. Числовой суффикс опционален — без него (или если он
     * не число) variant = 0. Неизвестное имя расы → запись стирается, в логе
     * предупреждение.
     */
    public static void set(UUID player, String raceId) {
        if (raceId == null || raceId.isEmpty()) {
            MAP.remove(player);
            VARIANT.remove(player);
            AlviDor.LOGGER.info("[PlayerModelRaceRegistry] cleared model race for {}", player);
            return;
        }
        // Splits at the first '#': "HUMAN#3" gives name "HUMAN" and variant 3; plain "HUMAN" gives
        // variant 0.
        int hash = raceId.indexOf('#');
        String name = hash < 0 ? raceId : raceId.substring(0, hash);
        int variant = 0;
        if (hash >= 0) {
            // "HUMAN#", "HUMAN#x" or "HUMAN#1#2" fail to parse and fall back to variant 0;
            // negative numbers are kept as given.
            try { variant = Integer.parseInt(raceId.substring(hash + 1)); }
            catch (NumberFormatException ignored) { variant = 0; }
        }
        // Both maps are set together or cleared together, so a player is not left with an entry in
        // only one of them.
        try {
            MAP.put(player, KenshiRace.valueOf(name));
            VARIANT.put(player, variant);
            AlviDor.LOGGER.info("[PlayerModelRaceRegistry] set {} -> {}", player, raceId);
        } catch (Exception e) {
            MAP.remove(player);
            VARIANT.remove(player);
            AlviDor.LOGGER.warn("[PlayerModelRaceRegistry] unknown raceId '{}' for {}",
                    raceId, player);
        }
    }

    /** Модельная раса игрока или {@code null}, если записи нет. */
    public static KenshiRace get(UUID player) {
        return MAP.get(player);
    }

    /** Вариант модели/текстуры игрока (по умолчанию {@code 0}). */
    public static int variantOf(UUID player) {
        // A player with no entry reads as variant 0, which is also the fallback variant in
        // RaceBodyRenderers.get.
        return VARIANT.getOrDefault(player, 0);
    }
}
