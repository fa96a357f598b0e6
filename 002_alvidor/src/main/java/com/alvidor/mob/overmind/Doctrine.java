/*
 * Picks a set of eight combat weights (the record's components) for a mob. Lookup goes by faction
 * code first, then by temperament code, then falls back to DEFAULT. The two tables are immutable
 * maps built once when the class loads, so every call with the same codes returns the same shared
 * instance.
 */
package com.alvidor.mob.overmind;

import java.util.Map;

/**
 * Доктрина фракции – общие повадки в бою: напор, осторожность, обход,
 * помощь своим, хитрость, беспощадность, милосердие и порог бегства.
 * Берётся по фракции, иначе по характеру, иначе по умолчанию.
 */
public record Doctrine(double press, double care, double flank, double aid,
                       double ruse, double ruthless, double mercy, double breakAt) {

    /** Доктрина по умолчанию. */
    public static final Doctrine DEFAULT = new Doctrine(1, 1, 1, 1, 0.8, 1.0, 0.6, 0.6);

    /**
     * A faction listed here always wins over temperament. For example, of("CANNIBALS", "KIND")
     * returns the cannibal row, not the KIND row.
     */
    private static final Map<String, Doctrine> TABLE = Map.ofEntries(
        Map.entry("SHEK_KINGDOM",       new Doctrine(1.5, 0.3, 0.3, 0.5, 0.1, 0.5, 1.2, 0.2)),
        Map.entry("HOLY_NATION",        new Doctrine(1.3, 0.6, 0.5, 0.9, 0.2, 1.3, 0.1, 0.25)),
        Map.entry("HOLY_NATION_OUTLAWS",new Doctrine(1.2, 0.7, 0.7, 0.7, 0.4, 1.2, 0.2, 0.4)),
        Map.entry("UNITED_CITIES",      new Doctrine(1.0, 1.1, 1.1, 0.6, 0.7, 0.9, 0.5, 0.6)),
        Map.entry("TRADERS_GUILD",      new Doctrine(0.9, 1.3, 1.2, 0.8, 0.9, 0.8, 0.6, 0.8)),
        Map.entry("TRADE_NINJAS",       new Doctrine(0.9, 1.1, 1.7, 0.8, 1.2, 1.1, 0.4, 0.6)),
        Map.entry("TECH_HUNTERS",       new Doctrine(0.9, 1.4, 1.3, 1.4, 0.9, 0.7, 0.7, 0.7)),
        Map.entry("ANTI_SLAVERS",       new Doctrine(1.1, 1.2, 1.2, 1.3, 0.8, 0.9, 0.6, 0.5)),
        Map.entry("DUST_BANDITS",       new Doctrine(0.8, 1.2, 1.0, 0.3, 1.1, 0.8, 0.5, 1.0)),
        Map.entry("SLAVE_TRADERS",      new Doctrine(0.9, 1.1, 1.0, 0.5, 0.9, 0.5, 0.6, 0.8)),
        Map.entry("NOMADS",             new Doctrine(0.9, 1.2, 1.3, 0.8, 1.2, 0.7, 0.8, 0.9)),
        Map.entry("SWAMPERS",           new Doctrine(0.9, 1.0, 1.4, 0.5, 1.3, 0.9, 0.4, 0.8)),
        Map.entry("SKELETON_KNIGHTS",   new Doctrine(1.2, 0.2, 0.8, 0.1, 0.3, 1.0, 0.3, 0.2)),
        Map.entry("HIVE_SWARM",         new Doctrine(1.4, 0.1, 0.6, 0.2, 0.1, 1.1, 0.1, 0.1)),
        Map.entry("SOUTHERN_HIVE",      new Doctrine(1.3, 0.2, 0.6, 0.2, 0.2, 1.1, 0.2, 0.2)),
        Map.entry("WESTERN_HIVE",       new Doctrine(1.0, 0.8, 0.8, 0.6, 0.4, 0.6, 0.8, 0.5)),
        Map.entry("CANNIBALS",          new Doctrine(1.6, 0.1, 0.5, 0.0, 0.2, 1.6, 0.0, 0.1)),
        Map.entry("FOGMEN",             new Doctrine(1.5, 0.1, 0.6, 0.0, 0.1, 1.5, 0.0, 0.1)),
        Map.entry("BERSERKERS",         new Doctrine(1.8, 0.0, 0.2, 0.0, 0.0, 1.5, 0.0, 0.0))
    );

    /** Доктрины по характеру – когда для фракции нет записи. */
    private static final Map<String, Doctrine> TEMPERAMENT = Map.of(
        "BRAWLER",  new Doctrine(1.2, 0.7, 0.3, 0.1, 0.1, 0.3, 1.2, 0.7),
        "MURDERER", new Doctrine(1.4, 0.5, 1.2, 0.0, 0.8, 1.6, 0.0, 0.5),
        "THIEF",    new Doctrine(0.5, 1.6, 0.9, 0.1, 0.8, 0.3, 0.8, 1.4),
        "KIND",     new Doctrine(0.6, 1.3, 0.4, 1.8, 0.2, 0.2, 1.4, 1.0)
    );

    /** Доктрина по коду фракции с откатом на характер, затем на DEFAULT. */
    public static Doctrine of(String faction, String temperament) {
        // The immutable map throws NullPointerException on a null key, so faction must not be
        // null. An unknown code just yields null and moves on to the next step.
        Doctrine d = TABLE.get(faction);
        if (d != null) return d;
        // Temperament is null-checked here because TEMPERAMENT rejects null keys too. A null or
        // unlisted temperament leaves d null.
        d = temperament == null ? null : TEMPERAMENT.get(temperament);
        // Traced: of("UNKNOWN", "THIEF") gives the THIEF row, while of("UNKNOWN", null) and
        // of("UNKNOWN", "OTHER") both give DEFAULT.
        return d != null ? d : DEFAULT;
    }
}
