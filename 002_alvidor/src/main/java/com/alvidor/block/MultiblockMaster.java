package com.alvidor.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block that owns a multiblock of {@link MultiblockFrameBlock} cells laid out via
 * {@link MountFrame}.
 */
public interface MultiblockMaster {

    /** The frame cells in master-local space — index 0 is the origin (master). */
    int[][] cells(BlockState state);

    /** The horizontal facing the cells are rotated to. */
    Direction cellFacing(BlockState state);
}
