/*
 * Master block entity of a wide door, created under the KENSHI_WIDE_DOOR type, with all behaviour
 * inherited from AbstractSlidingDoorBlockEntity.
 */
package com.alvidor.block.door;

import com.alvidor.block.KenshiBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class KenshiWideDoorBlockEntity extends AbstractSlidingDoorBlockEntity {
	public KenshiWideDoorBlockEntity(BlockPos pos, BlockState state) {
		super(KenshiBlockEntities.KENSHI_WIDE_DOOR.get(), pos, state);
	}
}
