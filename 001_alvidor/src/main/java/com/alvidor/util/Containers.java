package com.alvidor.util;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * World container resolution/probing.
 */
public final class Containers {
    private Containers() {}

    /** The block entity at {@code pos}, merging a double chest into one logical container —
     *  but ONLY if its chunk is already loaded. The loaded-first rule: never force-load a far-away
     *  container just to deposit or count an item. */
    @Nullable
    public static Container loaded(Level level, BlockPos pos) {
        // Out-of-bounds or unloaded positions give null, the same as a position with no container,
        // so callers cannot tell the two apart.
        return LoadedChunks.block(level, pos) ? at(level, pos) : null;
    }

    /** The block entity at {@code pos}, merging a double chest (BlockState-dependent). The
     *  caller is responsible for the chunk-loaded check. */
    @Nullable
    public static Container at(Level level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (state.m_60734_() instanceof ChestBlock chest) {
            // A chest tries the merged view first, so both halves of a double chest read as one
            // container. If merging yields null, the block entity itself is used.
            Container merged = ChestBlock.m_51511_(chest, state, level, pos, true);
            if (merged != null) return merged;
        }
        return level.m_7702_(pos) instanceof Container c ? c : null;
    }

    /** Is there an item container block entity at {@code pos}? */
    public static boolean isContainer(BlockGetter level, BlockPos pos) {
        return level.m_7702_(pos) instanceof Container;
    }
}
