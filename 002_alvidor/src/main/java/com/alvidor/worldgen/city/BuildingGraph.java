package com.alvidor.worldgen.city;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Door and enclosure queries over the buildings of a city plan.
 */
public final class BuildingGraph {
    private BuildingGraph() {}

    /** Door positions of the building standing on this lot, or an empty list. */
    public static List<BlockPos> doorsOf(ServerLevel level, CitySites.City c, CityPlan plan, CityPlan.Lot lot) {
        // No building at the lot yields an empty door list rather than null.
        final CityIndex.Building b = CityIndex.of(level, c).at(lot);
        return b == null ? List.of() : b.of(CityIndex.Kind.DOOR);
    }

    /** The door of this lot's building nearest to {@code anchor}, or null. */
    @Nullable public static BlockPos nearestDoor(
            ServerLevel level, CitySites.City c, CityPlan plan, CityPlan.Lot lot, BlockPos anchor) {
        BlockPos best = null; double bd = Double.MAX_VALUE;
        for (BlockPos d : doorsOf(level, c, plan, lot)) {
            // Strict comparison: on a tie, the first door in list order is kept.
            final double dist = d.m_123331_(anchor);
            if (dist < bd) { bd = dist; best = d; }
        }
        return best;
    }

    /** Same enclosure = same lot. */
    public static boolean sameEnclosure(CityPlan plan, BlockPos a, BlockPos b) {
        // Compares lots by identity, not equals(): both positions must resolve to the same Lot
        // object.
        return plan.lotAt(a.m_123341_(), a.m_123343_()) == plan.lotAt(b.m_123341_(), b.m_123343_());
    }
}
