package com.alvidor.knowledge;

import com.alvidor.network.MapViewPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The entitlement/transform pass of {@link MapViewService}'s broadcast: given the
 * world's places, a viewer's identity and their known-set, produce exactly the
 * places that viewer may see, with holdings transformed "yours" vs "theirs".
 *
 * The entitlement path takes plain records + UUIDs, no Minecraft types. The
 * integration (which registries feed it, the signature delta) lives in
 * {@link MapViewService}.
 */
public final class MapViewBuilder {

    /** The viewer's identity for the entitlement transform. */
    public record Viewer(UUID id, UUID leader, boolean admin, Set<String> known) {}
    /** A raw world place before entitlement: its displayed fields, its canonical
     *  key (matched against {@code known}), and WHOSE it is (null = wild). The
     *  {@code own} flag inside {@code place} is a placeholder; {@link #places}
     *  sets it right per viewer. */
    public record PlaceInfo(String key, MapViewPacket.Place place, @javax.annotation.Nullable UUID holderLeader) {}

    /** True iff this viewer may see the place — admin, known to them, or held
     *  by their leader. */
    public static boolean entitled(Viewer v, PlaceInfo p) {
        // A wild place has a null holderLeader and never matches by holding, so only admin or
        // knowledge shows it. v.leader() is dereferenced, so it must be non-null.
        return v.admin() || v.known().contains(p.key()) || v.leader().equals(p.holderLeader());
    }
    /** The viewer's visible places, transformed — "yours" when the holder is the
     *  viewer's leader. */
    public static List<MapViewPacket.Place> places(Viewer v, List<PlaceInfo> all) {
        List<MapViewPacket.Place> out = new ArrayList<>();
        for (PlaceInfo p : all) {
            if (!entitled(v, p)) continue;
            MapViewPacket.Place pl = p.place();
            // The record in PlaceInfo is shared by all viewers and never mutated. It is reused
            // when its own flag is already right; otherwise every field is copied with own
            // changed. A field added to Place must be added to this copy.
            boolean own = v.leader().equals(p.holderLeader());
            out.add(own == pl.own() ? pl
                    : new MapViewPacket.Place(pl.name(), pl.x(), pl.z(), pl.kind(),
                            pl.faction(), pl.color(), own,
                            pl.yieldKey(), pl.perDay(), pl.abandoned(), pl.pvp(), pl.ashMin()));
        }
        return out;
    }

    /** Signature of the places payload + mystery centre — the service resends
     *  the Places list only when this changes. The admin flag is folded in so
     *  an admin toggle refreshes. */
    public static long signature(boolean admin, List<MapViewPacket.Place> places, @javax.annotation.Nullable int[] mystery) {
        long h = admin ? 1L : 0L;
        // The hash depends on order, so the same places in a different order change the signature.
        for (MapViewPacket.Place p : places) h = h * 31L + p.hashCode();
        // The x coordinate is weighted by 7919: {10, 20} adds 79190 + 20 = 79210. A null mystery
        // adds nothing.
        if (mystery != null) h = h * 31L + mystery[0] * 7919L + mystery[1];
        return h;
    }

    /** Mobile agent tracks with full detail for an admin, or nothing for a
     *  non-admin. */
    public static List<MapViewPacket.Track> agentTracks(Viewer v,
                                                        List<com.alvidor.alife.agent.Agent> agents,
                                                        java.util.function.UnaryOperator<UUID> leaderOf) {
        List<MapViewPacket.Track> out = new ArrayList<>();
        // The list is a fresh ArrayList even when empty, because the caller appends freed
        // prisoners and squads to it.
        if (!v.admin()) return out;
        for (var a : agents) out.add(track(a, true, false));
        return out;
    }

    /** Maximum number of remaining-path waypoints a track carries. */
    public static final int PATH_POINTS = 32;

    /** One agent as a Track. */
    public static MapViewPacket.Track track(com.alvidor.alife.agent.Agent a, boolean detail, boolean onMe) {
        byte kind = com.alvidor.alife.TripKind.of(a).mapKind(a);
        // Bit 1 marks a materialized agent and bit 8 marks onMe.
        int flags = (a.materialized ? 1 : 0) | (onMe ? 8 : 0);
        // Without a destination the track points at the agent's own position.
        int tx; int tz; String dest;
        if (!a.destKey.isEmpty()) {
            tx = (int) a.destX; tz = (int) a.destZ;
            dest = placeName(a.destKey);
        } else {
            tx = (int) a.x; tz = (int) a.z; dest = "";
        }
        int color = a.factionId == com.alvidor.factions.FactionId.NONE
                ? 0xB8B0A0 : com.alvidor.worldgen.faction.WorldFaction.of(a.factionId).color;
        String label = !a.trait.isEmpty() ? a.trait : a.faction.displayName;
        int[][] path = remainingPath(a.march, PATH_POINTS);
        // Ticks are turned into seconds at 20 per tick-second: 2400 ticks give 120. The value is
        // clamped to int, and -1 means no march or already arrived.
        int eta = a.march == null || a.arrived() ? -1
                : (int) Math.min(Integer.MAX_VALUE, a.march.etaTicks() / 20L);
        return new MapViewPacket.Track(kind, flags, (int) a.x, (int) a.z, color,
                label, dest, tx, tz,
                detail ? a.members() : 0,
                detail ? a.cargo.total() : 0,
                detail ? a.kats : 0,
                detail ? eta : -1,
                path[0], path[1]);
    }

    /** A place key as a name: only city keys carry one ("city:…"); everything
     *  else goes nameless. */
    static String placeName(String key) {
        // "city:" is 5 characters long, so "city:Foo" gives "Foo".
        return key.startsWith("city:") ? key.substring(5) : "";
    }

    /** Evenly sampled waypoints along the march's REMAINING legs (seg+1..),
     *  decimated to at most {@code max} points including the final goal. Returns
     *  empty arrays for a finished or null march. */
    public static int[][] remainingPath(@javax.annotation.Nullable com.alvidor.alife.agent.March m, int max) {
        if (m == null || m.arrived()) return new int[][]{new int[0], new int[0]};
        double[] xs = m.xs(); double[] zs = m.zs();
        int from = m.seg() + 1;
        // The waypoints after the current segment. This is zero or negative on the last leg.
        int n = xs.length - from;
        if (n <= 0) return new int[][]{new int[0], new int[0]};
        // A max of 0 yields empty arrays.
        int k = Math.min(n, max);
        int[] px = new int[k]; int[] pz = new int[k];
        for (int i = 0; i < k; i++) {
            // Samples spread from the first remaining waypoint to the goal. With n = 100 and k =
            // 32, i = 1 picks offset round(99/31) = 3 and i = 31 picks 99, the goal. The k == 1
            // case avoids dividing by zero and keeps the goal.
            int idx = from + (k == 1 ? n - 1 : (int) Math.round((double) (i * (n - 1)) / (k - 1)));
            px[i] = (int) xs[idx]; pz[i] = (int) zs[idx];
        }
        return new int[][]{px, pz};
    }

    private MapViewBuilder() {}
}
