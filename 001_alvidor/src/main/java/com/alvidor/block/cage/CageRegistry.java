package com.alvidor.block.cage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Index of loaded cages per level. Cages add/remove themselves as their block
 * entities load and are removed (see {@link CageBlockEntity#onLoad} /
 * {@link CageBlockEntity#m_7651_}).
 */
public final class CageRegistry {

    private CageRegistry() {}

    /**
     * Loaded cage positions per level. Weak keys so dropped levels don't leak;
     * each level's set is a concurrent key set.
     */
    private static final Map<Level, Set<BlockPos>> CAMP_CAGES = Collections.synchronizedMap(new WeakHashMap<>());

    static void add(Level level, BlockPos pos) {
        // The position is stored with m_7949_. Removal and lookups compare by position value.
        CAMP_CAGES.computeIfAbsent(level, l -> ConcurrentHashMap.newKeySet()).add(pos.m_7949_());
    }

    static void remove(Level level, BlockPos pos) {
        Set<BlockPos> cages = CAMP_CAGES.get(level);
        if (cages != null) cages.remove(pos);
    }

    /**
     * Nearest cage that is neither occupied nor locked, within {@code maxDist},
     * optionally camp cages only. Checked against the live world.
     */
    @Nullable
    public static BlockPos nearestFreeCage(ServerLevel level, BlockPos from, double maxDist, boolean campOnly) {
        // Only cages whose block entity has loaded on the server appear here.
        Set<BlockPos> cages = CAMP_CAGES.get(level);
        if (cages == null || cages.isEmpty()) return null;
        BlockPos best = null;
        // Squared distances are compared. The cut is strict, so a cage exactly maxDist away is
        // skipped.
        double bd = maxDist * maxDist;
        // Iterating over a snapshot lets cages add or remove themselves during the loop.
        for (BlockPos cagePos : cages.toArray(new BlockPos[0])) {
            double d = cagePos.m_123331_(from);
            if (d >= bd) continue;
            // Positions whose block entity is no longer a cage are skipped but not pruned.
            if (!(level.m_7702_(cagePos) instanceof CageBlockEntity be)) continue;
            if (campOnly && !be.isCampCage()) continue;
            if (be.isOccupied() || be.isLocked()) continue;
            bd = d;
            best = cagePos;
        }
        return best;
    }

    /**
     * Cages within a 2D radius of a center, each re-resolved to a live cage
     * block entity. Camp cages are included only when asked for.
     */
    public static List<CageBlockEntity> cagesInRadius(ServerLevel level, double cx, double cz,
                                                      double radius, boolean includeCampCages) {
        Set<BlockPos> cages = CAMP_CAGES.get(level);
        if (cages == null || cages.isEmpty()) return List.of();
        List<CageBlockEntity> out = new ArrayList<>();
        double rr = radius * radius;
        for (BlockPos cagePos : cages.toArray(new BlockPos[0])) {
            // Only x and z are compared, so height is ignored. A cage exactly at the radius is
            // included.
            double dx = cagePos.m_123341_() - cx, dz = cagePos.m_123343_() - cz;
            if (dx * dx + dz * dz <= rr && level.m_7702_(cagePos) instanceof CageBlockEntity be) {
                if (includeCampCages || !be.isCampCage()) out.add(be);
            }
        }
        return out;
    }
}
