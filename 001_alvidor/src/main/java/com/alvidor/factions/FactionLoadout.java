/*
 * Maps a faction to a three-value weight array, and falls back to one shared array for any faction
 * that has no entry of its own.
 */
package com.alvidor.factions;

import java.util.Map;

public final class FactionLoadout {

    private FactionLoadout() {}

    /**
     * Returned for every faction missing from WEIGHTS, including NONE and PLAYER.
     */
    private static final float[] DEFAULT = {24.8f, 74.3f, 1.0f};

    /**
     * Map.ofEntries builds an unmodifiable map and rejects duplicate keys at class initialisation.
     * Each listed triple totals 100; for example, HOLY_NATION is 16.7 + 66.6 + 16.7.
     */
    private static final Map<FactionId, float[]> WEIGHTS = Map.ofEntries(
        Map.entry(FactionId.HOLY_NATION,            new float[]{16.7f, 66.6f, 16.7f}),
        Map.entry(FactionId.SHEK_KINGDOM,            new float[]{14.6f, 73.1f, 12.3f}),
        Map.entry(FactionId.UNITED_CITIES,           new float[]{ 7.0f, 70.4f, 22.6f}),
        Map.entry(FactionId.MONGREL,                 new float[]{ 0.0f, 71.4f, 28.6f}),
        Map.entry(FactionId.ANTI_SLAVERS,            new float[]{ 0.0f, 80.0f, 20.0f}),
        Map.entry(FactionId.SKELETON_LEGION,         new float[]{21.9f, 65.8f, 12.3f}),
        Map.entry(FactionId.REBEL_FARMERS,           new float[]{32.3f, 67.7f,  0.0f}),
        Map.entry(FactionId.UNITED_HEROES_LEAGUE,    new float[]{64.5f, 35.5f,  0.0f}),
        Map.entry(FactionId.SKELETON_BANDITS,        new float[]{ 6.2f, 61.7f, 32.1f}),
        Map.entry(FactionId.SCAVENGERS,              new float[]{32.9f, 67.1f,  0.0f}),
        Map.entry(FactionId.MANHUNTERS,              new float[]{30.9f, 67.9f,  1.2f}),
        Map.entry(FactionId.VALKYRIES,               new float[]{ 0.0f, 55.0f, 45.0f})

        // Factions not listed here use the default loadout.
    );

    /**
     * Returns the stored array itself, so callers must not write into it; any write changes the
     * result for every later lookup.
     */
    public static float[] weights(FactionId faction) {
        return WEIGHTS.getOrDefault(faction, DEFAULT);
    }
}
