package com.alvidor.client.gui;

import com.alvidor.client.MapClientCache;
import com.alvidor.factions.FactionManager;
import com.alvidor.network.WorldMapMarkersPacket;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Client-side store for the world-map overlay pushed by {@link WorldMapMarkersPacket}.
 * Holdings recolour city pixels via {@link #look}.
 */
public final class WorldMapMarkersState {
    private WorldMapMarkersState() {}

    private static volatile List<WorldMapMarkersPacket.Siege> sieges = List.of();
    private static volatile List<WorldMapMarkersPacket.Raid> raids = List.of();
    private static volatile List<WorldMapMarkersPacket.Holding> holdings = List.of();
    /**
     * Keyed by xz(x, z) so look() can find a holding by pixel with one lookup.
     */
    private static volatile Map<Long, WorldMapMarkersPacket.Holding> holdingAt = Map.of();
    /** Bumped whenever the holding set changes. */
    private static volatile int cityColorsVersion = 0;

    public static void set(WorldMapMarkersPacket pkt) {
        sieges = pkt.sieges;
        mystery = pkt.mystery;
        // The map is rebuilt only when either side has yields, which skips the work while both
        // stay empty; a repeated city name keeps its last entry.
        if (!pkt.yields.isEmpty() || !yields.isEmpty()) { var m = new HashMap<String, WorldMapMarkersPacket.CityYieldInfo>(); for (var y : pkt.yields) m.put(y.name(), y); yields = m; }
        raids = pkt.raids;
        // cityColorsVersion is bumped only on a real change, so an identical resend does not
        // trigger a city recolour.
        if (!pkt.holdings.equals(holdings)) {
            var m = new HashMap<Long, WorldMapMarkersPacket.Holding>();
            // When two holdings share a coordinate, the later one wins.
            for (var h : pkt.holdings) m.put(xz(h.x(), h.z()), h);
            holdings = pkt.holdings;
            holdingAt = m;
            cityColorsVersion++;
        }
    }

    public static List<WorldMapMarkersPacket.Siege> sieges() { return sieges; }

    /**
     * Null until the first packet arrives.
     */
    public static int[] mystery() { return mystery; }

    /** City income by name (for the world-city tooltip), or null if unknown. */
    public static WorldMapMarkersPacket.CityYieldInfo yieldOf(String cityName) { return yields.get(cityName); }
    private static volatile java.util.Map<String, WorldMapMarkersPacket.CityYieldInfo> yields = java.util.Map.of();
    private static volatile int[] mystery;

    public static List<WorldMapMarkersPacket.Raid> raids() { return raids; }

    public static int cityColorsVersion() { return cityColorsVersion; }

    /**
     * Puts x in the high 32 bits and z in the low 32; toUnsignedLong stops a negative z from
     * sign-extending over x, so xz(1, -1) is 0x1_FFFFFFFF.
     */
    private static long xz(int x, int z) { return (long) x << 32 | Integer.toUnsignedLong(z); }

    /** Effective look of a world-city pixel. */
    public record Look(int color, @Nullable WorldFaction faction, FactionManager.RelationTier tier, boolean own) {}

    /** Effective look of the world-city pixel at (x, z): the holder's colour and standing
     *  when a holding sits here, otherwise the baked colour reverse-mapped to a faction
     *  (Neutral when it maps to no {@link WorldFaction}). */
    public static Look look(int x, int z, int bakedColor) {
        var h = holdingAt.get(xz(x, z));
        if (h == null) {
            WorldFaction wf = MapMarkerRender.worldFactionForColor(bakedColor);
            return new Look(bakedColor, wf, tierOf(wf), false);
        }
        var vals = WorldFaction.values();
        // A faction index outside the enum leaves wf null, which reads as Neutral below.
        WorldFaction wf = h.faction() >= 0 && h.faction() < vals.length ? vals[h.faction()] : null;
        // A holding marked own is always shown as ALLY, and a player-held one that is not own is
        // shown as NEUTRAL.
        var tier = h.own() ? FactionManager.RelationTier.ALLY
                : wf == WorldFaction.PLAYER_HELD ? FactionManager.RelationTier.NEUTRAL : tierOf(wf);
        return new Look(h.color(), wf, tier, h.own());
    }

    /** Standing tone with an unknown (null) faction read as Neutral. */
    private static FactionManager.RelationTier tierOf(@Nullable WorldFaction wf) {
        return wf != null ? MapClientCache.relationTierFor(wf.toFactionId())
                : FactionManager.RelationTier.NEUTRAL;
    }
}
