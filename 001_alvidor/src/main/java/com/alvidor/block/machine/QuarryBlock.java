/*
 * Quarry machine block whose block entity, a QuarryBlockEntity created per placed block, carries
 * the owner, worker binding, work buffer and quarry loot rolls.
 */
package com.alvidor.block.machine;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The quarry machine block. Its output is rolled by {@link QuarryBlockEntity#rollOutput}.
 */
public class QuarryBlock extends AbstractMachineBlock {

    public QuarryBlock(BlockBehaviour.Properties props) { super(props); }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // A new entity per position, so each quarry keeps its own buffer and claim.
        return new QuarryBlockEntity(pos, state);
    }
}
