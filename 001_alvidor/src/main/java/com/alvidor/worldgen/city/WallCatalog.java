package com.alvidor.worldgen.city;

import java.util.List;

/**
 * Dimensions of the city wall pieces.
 */
public final class WallCatalog {

    /** Stub id, display title and footprint (width x length x height). */
    public record Stub(String id, String title, int w, int l, int h) {}

    private WallCatalog() {}

    /** All known wall stubs. */
    public static final List<Stub> ALL = List.of(
            new Stub("wall_straight", "Straight run (one bay)", 16, 7, 14),
            new Stub("wall_bastion", "Bastion (corner/mid-wall)", 9, 9, 14),
            new Stub("wall_gate", "Gate complex + flanking towers", 21, 11, 16),
            new Stub("wall_watchtower", "Watchtower (in-wall)", 9, 9, 16),
            new Stub("wall_climb", "Internal climb ramp", 5, 22, 12));

    /** Look up the footprint of a wall stub by id. */
    public static Stub dimOf(String id) {
        // Linear scan over the five entries. Ids are compared exactly and case-sensitively. An
        // unknown or null id throws here instead of returning null.
        for (Stub s : ALL) if (s.id().equals(id)) return s;
        throw new IllegalArgumentException("unknown wall stub id: " + id);
    }
}
