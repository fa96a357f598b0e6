/*
 * Parses a race id of the form NAME or NAME#variant and stores the result as a player's model-race
 * override in PlayerRaceView, which the getters read back.
 */
package com.alvidor.client.limbo;

import com.alvidor.AlviDor;
import com.alvidor.race.KenshiRace;
import com.alvidor.race.PlayerRaceView;

import java.util.UUID;

/**
 * Client-side per-player model-race override.
 */
public final class PlayerModelRaceRegistry {
    private PlayerModelRaceRegistry() {}

    /** Set or clear the model-race override for a player UUID. Pass null/empty to clear. */
    public static void set(UUID player, String raceId) {
        if (raceId == null || raceId.isEmpty()) {
            PlayerRaceView.clear(player);
            AlviDor.LOGGER.info("[PlayerModelRaceRegistry] cleared model race for {}", player);
            return;
        }
        // "SHEK_MALE#2" gives name SHEK_MALE and variant 2; "HUMAN" has no '#' and keeps variant
        // 0.
        int hash = raceId.indexOf('#');
        String name = hash < 0 ? raceId : raceId.substring(0, hash);
        int variant = 0;
        if (hash >= 0) {
            // A non-numeric or empty suffix, such as in "HUMAN#x", falls back to variant 0 instead
            // of failing.
            try { variant = Integer.parseInt(raceId.substring(hash + 1)); }
            catch (NumberFormatException ignored) { variant = 0; }
        }
        try {
            // valueOf needs the exact enum constant name, case included; an unknown name throws,
            // and the override is cleared rather than left stale.
            KenshiRace r = KenshiRace.valueOf(name);
            PlayerRaceView.set(player, r, variant);
            AlviDor.LOGGER.info("[PlayerModelRaceRegistry] set {} -> {}", player, raceId);
        } catch (Exception e) {
            PlayerRaceView.clear(player);
            AlviDor.LOGGER.warn("[PlayerModelRaceRegistry] unknown raceId '{}' for {}", raceId, player);
        }
    }

    /** Returns the override race for this player. */
    public static KenshiRace get(UUID player) {
        return PlayerRaceView.get(player);
    }

    /** Returns the override variant. */
    public static int variantOf(UUID player) {
        return PlayerRaceView.variantOf(player);
    }
}
