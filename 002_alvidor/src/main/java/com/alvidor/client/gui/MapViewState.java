package com.alvidor.client.gui;

import com.alvidor.client.MapClientCache;
import com.alvidor.factions.FactionManager;
import com.alvidor.network.MapViewPacket;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Last world-map view received from the server.
 *
 * <p>The admin flag is taken from every packet, so it follows the player's current
 * permissions.
 */
public final class MapViewState {
    private MapViewState() {}

    /**
     * Each field is replaced whole, never mutated; a reader sees an old or a new value, but two
     * fields read in turn may come from different packets.
     */
    private static volatile boolean admin;
    private static volatile List<MapViewPacket.Place> places = List.of();
    /** Places keyed by packed (x, z). */
    private static volatile Map<Long, MapViewPacket.Place> placeAt = Map.of();
    /** Towns (kind 0) keyed by name. */
    private static volatile Map<String, MapViewPacket.Place> townByName = Map.of();
    /** Bumped whenever the place list changes. */
    private static volatile int placesVersion;
    @Nullable private static volatile int[] mystery;
    private static volatile List<MapViewPacket.Track> tracks = List.of();
    private static volatile List<int[]> sieges = List.of();
    @Nullable private static volatile MapViewPacket.MyRaid myRaid;

    public static void receive(MapViewPacket pkt) {
        // Taken from every packet, even ones without a place list.
        admin = pkt.admin;
        // The place list is optional; when absent the previous one stays.
        if (pkt.places != null) {
            Map<Long, MapViewPacket.Place> at = new HashMap<>();
            Map<String, MapViewPacket.Place> towns = new HashMap<>();
            for (MapViewPacket.Place p : pkt.places) {
                // Places sharing a position, or towns sharing a name, keep the last one in packet
                // order.
                at.put(xz(p.x(), p.z()), p);
                if (p.kind() == 0) towns.put(p.name(), p);
            }
            // List.copyOf gives an unmodifiable list and throws on a null element.
            places = List.copyOf(pkt.places);
            placeAt = at;
            townByName = towns;
            // mystery is only replaced together with a place list.
            mystery = pkt.mystery;
            // Bumped after the new maps are stored, so a layer rebuilding on the new version reads
            // the new places.
            placesVersion++;
        }
        // Tracks, sieges and the raid are replaced on every packet, whatever the packet holds.
        tracks = pkt.tracks;
        sieges = pkt.sieges;
        myRaid = pkt.myRaid;
    }

    /** Clears the cached view. */
    public static void reset() {
        admin = false;
        places = List.of();
        placeAt = Map.of();
        townByName = Map.of();
        mystery = null;
        tracks = List.of();
        sieges = List.of();
        myRaid = null;
        placesVersion++; // so layers keyed on the version rebuild
    }

    public static boolean admin() { return admin; }
    public static List<MapViewPacket.Place> places() { return places; }
    public static int placesVersion() { return placesVersion; }
    @Nullable public static int[] mystery() { return mystery; }
    public static List<MapViewPacket.Track> tracks() { return tracks; }
    public static List<int[]> sieges() { return sieges; }
    @Nullable public static MapViewPacket.MyRaid myRaid() { return myRaid; }

    /** The place at exactly (x, z), if any. */
    @Nullable
    public static MapViewPacket.Place placeAt(int x, int z) {
        return placeAt.get(xz(x, z));
    }

    @Nullable
    public static MapViewPacket.Place town(String name) {
        return townByName.get(name);
    }

    /** Squad id of the player's current raid, or null when there is none. */
    @Nullable
    public static UUID raidSquadId() {
        MapViewPacket.MyRaid r = myRaid;
        return r == null ? null : r.squadId();
    }

    /**
     * Display info of a place. Own places count as allies; other factions use the
     * client-known relation tier; unknown and player-held factions are neutral.
     */
    public static Look look(MapViewPacket.Place p) {
        WorldFaction[] vals = WorldFaction.values();
        // A faction index outside WorldFaction's range yields no faction, and with it the neutral
        // tier.
        WorldFaction wf = p.faction() >= 0 && p.faction() < vals.length ? vals[p.faction()] : null;
        // Ownership wins over the faction's relation tier.
        FactionManager.RelationTier tier =
                p.own() ? FactionManager.RelationTier.ALLY
                        : wf != null && wf != WorldFaction.PLAYER_HELD
                        ? MapClientCache.relationTierFor(wf.toFactionId())
                        : FactionManager.RelationTier.NEUTRAL;
        return new Look(p.color(), wf, tier, p.own());
    }

    /** Colour, faction, relation tier and ownership of a place. */
    public record Look(int color, @Nullable WorldFaction faction, FactionManager.RelationTier tier, boolean own) {}

    private static long xz(int x, int z) {
        // x fills the high 32 bits and z the low 32 unsigned, so a negative z cannot spill into x:
        // x=1, z=-1 packs to 0x00000001FFFFFFFF.
        return ((long) x << 32) | Integer.toUnsignedLong(z);
    }
}
