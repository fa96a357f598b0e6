package com.alvidor.block.machine;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The ore drill machine block. Its output is rolled by {@link OreDrillBlockEntity#rollOutput}.
 */
public class OreDrillBlock extends AbstractMachineBlock {

    public OreDrillBlock(BlockBehaviour.Properties props) { super(props); }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Every placed drill gets its own block entity, which holds the owner, the buffer and
        // cycle progress.
        return new OreDrillBlockEntity(pos, state);
    }
}
