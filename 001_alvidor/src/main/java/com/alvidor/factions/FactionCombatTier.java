/*
 * Maps each listed faction to a fixed damage multiplier for its fighters, from 0.2 for FISHER up
 * to 1.3 for MONGREL. Any faction not in the table gets 1.0. The table is built with
 * Map.ofEntries, so it is immutable and fails at class load if a faction appears twice.
 */
package com.alvidor.factions;

import java.util.Map;

/**
 * Множители урона бойцов по фракциям. Неизвестная фракция получает 1.0.
 */
public final class FactionCombatTier {

    private FactionCombatTier() {}

    private static final float DEFAULT = 1f;

    /** Множитель урона нападающего фракции; меньше 1 — ослабление. */
    private static final Map<FactionId, Float> MULT = Map.ofEntries(
            Map.entry(FactionId.HOLY_NATION, 1.0f),
            Map.entry(FactionId.SHEK_KINGDOM, 1.25f),
            Map.entry(FactionId.MONGREL, 1.3f),
            Map.entry(FactionId.UNITED_CITIES, 1.05f),
            Map.entry(FactionId.BERSERKERS, 1.05f),

            Map.entry(FactionId.FISHER, 0.2f),
            Map.entry(FactionId.BAND_OF_BONES, 1.2f),
            Map.entry(FactionId.FOGMEN, 0.3f),
            Map.entry(FactionId.CANNIBALS, 0.35f),
            Map.entry(FactionId.HIVE_SWARM, 0.4f),
            Map.entry(FactionId.DUST_BANDITS, 0.5f),
            Map.entry(FactionId.SAND_NINJAS, 0.7f),
            Map.entry(FactionId.BLOODRAIDERS, 0.75f),
            Map.entry(FactionId.SKIN_BANDITS, 0.8f),
            Map.entry(FactionId.CRAB_RAIDERS, 0.85f));

    /** Множитель урона бойца фракции {@code faction}, по умолчанию 1.0. */
    public static float multiplier(FactionId faction) {
        // Unlisted factions such as the player faction get DEFAULT. For example, a CANNIBALS
        // fighter gets 0.35, while an unlisted faction gets 1.0.
        return MULT.getOrDefault(faction, DEFAULT);
    }

}
