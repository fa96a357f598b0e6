/*
 * Fixed set of race groups, each carrying the string used in the subrace table's group field. byId
 * resolves that string, and nameKey builds a translation key from it.
 */
package com.alvidor.race;

/**
 * Группа рас. Реальные параметры живут в каждой подрасе (см. {@link Subrace}).
 */
public enum RaceGroup {
    HUMAN("human"),
    SHEK("shek"),
    HIVE("hive"),
    SOUTHERN_HIVE("southern_hive"),
    DEADHIVE("deadhive"),
    FISHMAN("fishman"),
    CANNIBAL("cannibal"),
    SKELETON("skeleton");

    public final String id;
    RaceGroup(String id) { this.id = id; }
    public String nameKey() { return "alvidor.race.group." + id; }

    public static RaceGroup byId(String id) {
        for (RaceGroup g : values()) if (g.id.equals(id)) return g;
        // Any id not listed, including null, ends here.
        throw new IllegalArgumentException("неизвестная группа рас: " + id);
    }
}
