package com.alvidor.util;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;

/**
 * Loaded-chunk probing.
 * <p>
 * On a ServerLevel, on the server thread, this asks the chunk source for an already loaded chunk
 * without loading it. Otherwise (client / off-thread) we trust what the level claims is present.
 */
public final class LoadedChunks {
    private LoadedChunks() {}

    public static boolean chunk(LevelReader level, int chunkX, int chunkZ) {
        // Only the server thread asks the chunk source directly. Every other caller falls back to
        // the level's own check below.
        if (level instanceof ServerLevel sl && sl.m_7654_().m_18695_()) {
            // "Is it loaded" without forcing it.
            return sl.m_7726_().m_7131_(chunkX, chunkZ) != null;
        }
        // Client / off-thread: trust what is in view.
        return level.m_7232_(chunkX, chunkZ);
    }

    public static boolean column(LevelReader level, int x, int z) {
        // The arithmetic shift floors, so x = -1 maps to chunk -1 and x = 17 maps to chunk 1.
        return chunk(level, x >> 4, z >> 4);
    }

    /** Only a {@link Level} is checked against its world bounds; a plain {@link LevelReader}
     *  is treated as in-bounds. */
    public static boolean block(LevelReader level, BlockPos pos) {
        // A position outside the world bounds fails before any chunk lookup.
        if (level instanceof Level w && !w.m_46739_(pos)) return false;
        return chunk(level, pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }
}
