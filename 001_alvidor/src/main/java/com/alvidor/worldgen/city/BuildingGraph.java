package com.alvidor.worldgen.city;

import com.alvidor.block.door.SlidingDoor;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.util.LoadedChunks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The doors of a city's lots, found by scanning the loaded world and cached
 * per city for a while.
 */
public final class BuildingGraph {

    private BuildingGraph() {}

    // door positions per lot, cached per city and rescanned after TTL ticks
    private static final Map<String, Map<CityPlan.Lot, List<BlockPos>>> DOORS
        = new HashMap<>();
    private static final Map<String, Long> AT = new HashMap<>();
    /**
     * 600 ticks is 30 seconds at the standard 20 ticks per second. Door changes inside that window
     * are not seen.
     */
    private static final long TTL = 600L; // ticks

    /**
     * Drops every cached scan, so the next query for any city rescans the world.
     */
    public static void clearAll() { DOORS.clear(); AT.clear(); }

    /** All doors of one lot (master-block positions). */
    public static List<BlockPos> doorsOf(ServerLevel level, CitySites.City c,
                                         CityPlan plan, CityPlan.Lot lot) {
        // Lots with no doors, and lots skipped as unloaded in the last scan, give an empty list. A
        // non-empty result is the cached list itself.
        return scan(level, c, plan).getOrDefault(lot, List.of());
    }

    @Nullable public static BlockPos nearestDoor(ServerLevel level, CitySites.City c,
                                                 CityPlan plan, CityPlan.Lot lot,
                                                 BlockPos anchor) {
        // Compares squared distances, which orders doors the same as true distance. Returns null
        // when the lot has no doors.
        BlockPos best = null; double bd = Double.MAX_VALUE;
        for (BlockPos d : doorsOf(level, c, plan, lot)) {
            double dist = d.m_123331_(anchor);
            if (dist < bd) { bd = dist; best = d; }
        }
        return best;
    }

    /** Whether both positions lie in the same lot (or both outside any lot). */
    public static boolean sameEnclosure(CityPlan plan, BlockPos a, BlockPos b) {
        // Compared by reference: two positions outside every lot both give null and count as the
        // same enclosure.
        return plan.lotAt(a.m_123341_(), a.m_123343_())
            == plan.lotAt(b.m_123341_(), b.m_123343_());
    }

    private static Map<CityPlan.Lot, List<BlockPos>> scan(ServerLevel level,
                                                          CitySites.City c, CityPlan plan) {
        String key = PatrolSim.key(c);
        long now = level.m_46467_();
        Map<CityPlan.Lot, List<BlockPos>> cached = DOORS.get(key);
        // A missing timestamp reads as 0, so a city with no scan yet is always rescanned. An empty
        // result is cached too.
        if (cached != null && now - AT.getOrDefault(key, 0L) < TTL) return cached;

        Map<CityPlan.Lot, List<BlockPos>> out = new HashMap<>();
        int flatY = c.flatY();
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (CityPlan.Lot lot : plan.lots) {
            // Every chunk under the lot and its margin is checked. A lot that is not fully loaded
            // stays missing from the result until the TTL runs out.
            if (!allLoaded(level, lot)) continue;
            List<BlockPos> found = new ArrayList<>();
            // The base height is taken once, at the lot's centre, and applied to the whole lot.
            int baseY = flatY + plan.relief(lot.cx(), lot.cz());
            // the lot plus a one-block margin, from 2 below to 6 above its base
            for (int x = lot.x0() - 1; x <= lot.x1() + 1; x++)
            for (int z = lot.z0() - 1; z <= lot.z1() + 1; z++) {
                for (int y = baseY - 2; y <= baseY + 6; y++) {
                    mp.m_122178_(x, y, z);
                    BlockState st = level.m_8055_(mp);
                    // masters only, so each door is counted once
                    if (st.m_60734_() instanceof SlidingDoor sd && sd.isMaster(st))
                        found.add(mp.m_7949_());
                }
            }
            // Doorless lots get no entry; doorsOf supplies the empty list.
            if (!found.isEmpty()) out.put(lot, found);
        }
        DOORS.put(key, out);
        AT.put(key, now);
        return out;
    }

    private static boolean allLoaded(ServerLevel level, CityPlan.Lot lot) {
        for (int cx = (lot.x0() - 1) >> 4; cx <= (lot.x1() + 1) >> 4; cx++)
            for (int cz = (lot.z0() - 1) >> 4; cz <= (lot.z1() + 1) >> 4; cz++)
                if (!LoadedChunks.chunk(level, cx, cz)) return false;
        return true;
    }
}
