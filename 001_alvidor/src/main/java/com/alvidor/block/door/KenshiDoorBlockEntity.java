package com.alvidor.block.door;

import com.alvidor.block.KenshiBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Block entity of the Kenshi door; the behaviour lives in AbstractSlidingDoorBlockEntity. */
public class KenshiDoorBlockEntity extends AbstractSlidingDoorBlockEntity {
    /**
     * The ticker in KenshiDoorBlock casts to this class, so door entities must have this type.
     */
    public KenshiDoorBlockEntity(BlockPos pos, BlockState state) {
        super(KenshiBlockEntities.KENSHI_DOOR.get(), pos, state);
    }
}
