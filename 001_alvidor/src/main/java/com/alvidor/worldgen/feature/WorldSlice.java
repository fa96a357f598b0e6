package com.alvidor.worldgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;

/** Shared geometry/budget helpers for large world structures. */
public final class WorldSlice {

    private WorldSlice() {}

    /** Does the square around (x,z) with half-size r touch the chunk grid cell (chunkX, chunkZ)? */
    public static boolean touches(int chunkX, int chunkZ, int x, int z, int r) {
        // A chunk spans x0 to x0+15. For example, chunk 2 covers 32 to 47, so x=50 with r=3 still
        // touches it.
        int x0 = chunkX << 4, z0 = chunkZ << 4;
        return x + r >= x0 && x - r <= x0 + 15 && z + r >= z0 && z - r <= z0 + 15;
    }

    public static boolean inChunk(int chunkX, int chunkZ, int x, int z) {
        // The arithmetic shift floors negative coordinates, so x=-1 maps to chunk -1, not 0.
        return (x >> 4) == chunkX && (z >> 4) == chunkZ;
    }

    /** Place one block if it lies in this chunk, inside level bounds and (optionally) on air. */
    public static boolean set(WorldGenLevel level, int chunkX, int chunkZ,
                              BlockPos.MutableBlockPos mp, int x, int y, int z,
                              BlockState st, boolean onlyAir) {
        if (!inChunk(chunkX, chunkZ, x, z)) return false;
        if (y < level.m_141937_() || y > level.m_151558_() - 1) return false;
        mp.m_122178_(x, y, z);
        if (onlyAir && !level.m_8055_(mp).m_60795_()) return false;
        // Flag 2 sends the change to clients without triggering neighbour updates.
        level.m_7731_(mp, st, 2);
        return true;
    }

    /** Approximate volume of a ball of radius r (4/3 * pi * r^3), at least 1. */
    public static int ballVolume(double r) { return Math.max(1, (int) (4.18879 * r * r * r)); }
}
