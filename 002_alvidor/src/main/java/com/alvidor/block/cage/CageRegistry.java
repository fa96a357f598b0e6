package com.alvidor.block.cage;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * In-memory registry of cage positions, per level. Queries walk the registered
 * positions instead of scanning the world, and skip positions that no longer
 * hold a {@link CageBlockEntity}.
 *
 * <p>Per-level sets live in a weak-keyed synchronized map; each inner set is a
 * {@link ConcurrentHashMap} key set.
 */
public final class CageRegistry {

    private CageRegistry() {}

    /** level → cage positions (may hold stale entries; queries skip them). */
    private static final Map<Level, Set<BlockPos>> CAMP_CAGES = Collections.synchronizedMap(new WeakHashMap<>());

    static void add(Level level, BlockPos pos) {
        CAMP_CAGES.computeIfAbsent(level, l -> ConcurrentHashMap.newKeySet()).add(pos.m_7949_());
    }

    /**
     * Uses pos as given; BlockPos equality is by coordinates, so it matches the entry stored by
     * add.
     */
    static void remove(Level level, BlockPos pos) {
        Set<BlockPos> s = CAMP_CAGES.get(level);
        if (s != null) s.remove(pos);
    }

    /** The nearest unoccupied, unlocked cage within {@code maxDist}, or {@code null}. */
    @Nullable
    public static BlockPos nearestFreeCage(ServerLevel level, BlockPos from, double maxDist, boolean campOnly) {
        return nearestFreeCage(level, from, maxDist, campOnly, p -> true);
    }

    /**
     * Same seek with an extra acceptance predicate.
     */
    public static BlockPos nearestFreeCage(ServerLevel level, BlockPos from, double maxDist, boolean campOnly,
                                           java.util.function.Predicate<BlockPos> ok) {
        Set<BlockPos> s = CAMP_CAGES.get(level);
        // null when this level has no registered cages.
        if (s == null || s.isEmpty()) return null;
        BlockPos best = null;
        // Squared bound: maxDist 8 gives 64. d must be below it (strict), so a cage exactly at
        // maxDist is skipped, and on equal distance the first one found wins.
        double bd = maxDist * maxDist;
        for (BlockPos p : s.toArray(new BlockPos[0])) {   // snapshot — the set may change concurrently
            double d = p.m_123331_(from);
            if (d >= bd) continue;
            if (!(level.m_7702_(p) instanceof CageBlockEntity be)) continue;
            if (campOnly && !be.isCampCage()) continue;
            // ok is tested last, and only for a cage closer than the current best.
            if (be.isOccupied() || be.isLocked() || !ok.test(p)) continue;
            bd = d; best = p;
        }
        return best;
    }

    /**
     * Cages whose positions lie within the horizontal circle around
     * ({@code cx},{@code cz}). Only loaded positions holding a live block entity
     * are returned; camp cages are dropped unless {@code includeCampCages}.
     */
    public static java.util.List<CageBlockEntity> cagesInRadius(ServerLevel level, double cx, double cz,
                                                                double radius, boolean includeCampCages) {
        Set<BlockPos> s = CAMP_CAGES.get(level);
        if (s == null || s.isEmpty()) return java.util.List.of();
        java.util.List<CageBlockEntity> out = new java.util.ArrayList<>();
        double rr = radius * radius;
        // Iterates the live set; a ConcurrentHashMap key set never throws
        // ConcurrentModificationException, but may or may not show concurrent changes.
        for (BlockPos p : s) {
            double dx = p.m_123341_() - cx, dz = p.m_123343_() - cz;
            // Height is ignored. With radius 10 (rr 100), a cage at dx 6, dz 8 is exactly 100 and
            // is kept, since only values above rr are dropped.
            if (dx * dx + dz * dz > rr) continue;
            if (!com.alvidor.util.LoadedChunks.block(level, p)) continue; // skip unloaded positions
            if (!(level.m_7702_(p) instanceof CageBlockEntity be)) continue;
            if (!includeCampCages && be.isCampCage()) continue;
            out.add(be);
        }
        return out;
    }
}
