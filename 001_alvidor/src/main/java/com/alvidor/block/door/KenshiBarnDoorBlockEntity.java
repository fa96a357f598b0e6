package com.alvidor.block.door;

import com.alvidor.block.KenshiBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block entity for the Kenshi barn door, present on the master tile only.
 */
public class KenshiBarnDoorBlockEntity extends AbstractSlidingDoorBlockEntity {

    /**
     * Created only for the bottom-left tile; open and lock state are inherited from the sliding
     * door base.
     */
    public KenshiBarnDoorBlockEntity(BlockPos pos, BlockState state) {
        super(KenshiBlockEntities.KENSHI_BARN_DOOR.get(), pos, state);
    }
}
