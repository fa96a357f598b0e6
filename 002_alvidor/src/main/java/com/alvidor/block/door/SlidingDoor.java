package com.alvidor.block.door;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

/**
 * Shared contract for multi-block sliding doors.
 *
 * A door is a cluster of parts: one master that owns the block entity and
 * renders the panel, and the rest filling the panel's cells.
 */
public interface SlidingDoor extends LiquidBlockContainer {
    /** Doors never take in fluids. */
    @Override
    default boolean m_6044_(BlockGetter level, BlockPos pos, BlockState state, Fluid fluid) {
        // Refusing fluid placement keeps water and other liquids from being put into any door
        // cell.
        return false;
    }

    @Override
    default boolean m_7361_(LevelAccessor level, BlockPos pos, BlockState state, FluidState fluid) {
        // Even if reached, no fluid is stored and the call reports failure.
        return false;
    }

    /**
     * Number of cells along the door's column direction.
     */
    int doorWidth();

    /**
     * Number of cells upward from the master.
     */
    int doorHeight();

    /** True for the part that owns the block entity and renders the whole panel. */
    boolean isMaster(BlockState state);

    /**
     * Maps any part of the cluster to its master position; the master maps to itself.
     */
    BlockPos masterPos(Level level, BlockPos pos, BlockState state);

    /** Visits every cell of the panel (master + filler). */
    void forEachPart(BlockPos master, BlockState masterState, Consumer<BlockPos> fn);

    /** Texture this door renders with. */
    ResourceLocation doorTexture();

    /** Sets the sliding state on every part of the cluster. */
    void applySlide(Level level, BlockPos pos, DoorSlide slide);

    /**
     * Locks or unlocks this door for NPCs only. Default is a no-op.
     */
    default void npcSetLocked(Level level, BlockPos pos, boolean locked) {
    }

    /**
     * Opens or closes the door on behalf of a mob, with no acting entity.
     */
    default void mobToggle(Level level, BlockPos pos, boolean open) {
        // Delegates with no actor, so implementations only need to override the four-argument
        // form.
        mobToggle(level, pos, open, null);
    }

    /**
     * As {@link #mobToggle(Level, BlockPos, boolean)} with the acting mob, which
     * may be allowed through a lock. Default is a no-op.
     */
    default void mobToggle(Level level, BlockPos pos, boolean open, @Nullable LivingEntity actor) {
    }
}
