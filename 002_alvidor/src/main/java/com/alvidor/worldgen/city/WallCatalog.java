/*
 * Holds a fixed, unmodifiable list of wall schematic pieces, each with an id, a display title and
 * a footprint.
 */
package com.alvidor.worldgen.city;

import java.util.List;

/**
 * Wall schematic stubs: id, title and footprint (width, length, height).
 */
public final class WallCatalog {
    public record Stub(String id, String title, int w, int l, int h) {}
    private WallCatalog() {}

    /**
     * The gate complex is widest at 21, and the climb ramp is longest at 22 with the lowest
     * height, 12.
     */
    public static final List<Stub> ALL = List.of(
            new Stub("wall_straight",  "Straight run (one bay)",            16,  7, 14),
            new Stub("wall_bastion",   "Bastion (corner/mid-wall)",          9,  9, 14),
            new Stub("wall_gate",      "Gate complex + flanking towers",    21, 11, 16),
            new Stub("wall_watchtower","Watchtower (in-wall)",               9,  9, 16),
            new Stub("wall_climb",     "Internal climb ramp",               5, 22, 12));
}
