package com.alvidor.entity.ai;

import com.alvidor.util.LoadedChunks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * "Is music playing near here?" — the spatial half of {@link DanceGoal}: a scan of the block entities of loaded
 * chunks for a {@link JukeboxBlockEntity} that is playing a record.
 *
 * <p>Neither method ever loads a chunk: {@link #playingNear} skips unloaded chunks, and {@link #stillPlaying}
 * counts a jukebox in an unloaded chunk as no longer playing.
 */
public final class DanceMusic {

    /** Reach of the music, in blocks. */
    public static final int RANGE = 24;
    /**
     * 576. A 3D squared distance must be below 577 to count.
     */
    private static final int RANGE_SQ = RANGE * RANGE;

    private DanceMusic() {}

    /** The nearest playing jukebox within {@link #RANGE}, or null if no music is playing nearby. */
    public static BlockPos playingNear(ServerLevel level, BlockPos from) {
        // A 5 × 5 chunk square reaches at least 32 blocks sideways from any spot in the centre
        // chunk, which covers the 24-block range.
        final int cr = 2; // chunk radius of the scan around {@code from}
        // The shift gives the chunk coordinate, flooring negatives correctly.
        int cx0 = from.m_123341_() >> 4, cz0 = from.m_123343_() >> 4;
        BlockPos best = null; double bestD = RANGE_SQ + 1.0;
        for (int dx = -cr; dx <= cr; dx++) for (int dz = -cr; dz <= cr; dz++) {
            // Never load a chunk for this scan — only jukeboxes already resident count.
            if (!LoadedChunks.chunk(level, cx0 + dx, cz0 + dz)) continue;
            LevelChunk c = level.m_7726_().m_7131_(cx0 + dx, cz0 + dz);
            // Checked again even after the loaded check, since no chunk is loaded here.
            if (c == null) continue;
            for (BlockEntity be : c.m_62954_().values()) {
                if (!(be instanceof JukeboxBlockEntity jb) || !jb.m_272025_()) continue;
                BlockPos jp = jb.m_58899_();
                // Squared 3D distance, so vertical offset also eats into the 24-block range.
                double dd = jp.m_123331_(from);
                // Within 12 blocks vertically.
                if (dd < bestD && Math.abs(jp.m_123342_() - from.m_123342_()) <= 12) { bestD = dd; best = jp; }
            }
        }
        return best;
    }

    /** Whether the jukebox at {@code pos} is still playing — read only if its chunk is already loaded; an unloaded
     *  chunk counts as not playing. */
    public static boolean stillPlaying(ServerLevel level, BlockPos pos) {
        if (!LoadedChunks.block(level, pos)) return false; // unloaded — treat as stopped, never load it
        BlockEntity be = level.m_7702_(pos);
        return be instanceof JukeboxBlockEntity jb && jb.m_272025_();
    }
}
