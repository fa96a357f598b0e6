package com.alvidor.block.door;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A door that slides its panel(s) and may span several blocks; a single master part holds the state.
 */
public interface SlidingDoor {
	/**
	 * Sizes are in blocks; a door has doorWidth() * doorHeight() parts.
	 */
	int doorWidth();

	int doorHeight();

	/** True for the part that carries the master block entity. */
	boolean isMaster(BlockState state);

	/** Master position of the (multi-)panel containing {@code pos}. */
	BlockPos masterPos(Level level, BlockPos pos, BlockState state);

	/** Invokes the callback for every part position of the panel whose master is {@code masterState}. */
	void forEachPart(BlockPos master, BlockState masterState, Consumer<BlockPos> fn);

	ResourceLocation doorTexture();

	/** Sets the slide side on every part of the panel containing {@code pos}. */
	void applySlide(Level level, BlockPos pos, DoorSlide slide);

	/** NPC lock toggle; default no-op. */
	default void npcSetLocked(Level level, BlockPos pos, boolean locked) {
	}

	/** AI open/close without a known actor. */
	default void mobToggle(Level level, BlockPos pos, boolean open) {
		// This passes a null actor, so implementations only need to override the four-argument
		// form.
		mobToggle(level, pos, open, null);
	}

	/** AI open/close on behalf of {@code actor}, which may be null; default no-op. */
	default void mobToggle(Level level, BlockPos pos, boolean open, @Nullable LivingEntity actor) {
	}
}
