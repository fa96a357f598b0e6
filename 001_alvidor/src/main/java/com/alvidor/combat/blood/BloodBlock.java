/*
 * A thin floor layer of blood: it has a one-unit-high outline, no collision and can be overwritten
 * by block placement. Random ticks make it disappear over time.
 */
package com.alvidor.combat.blood;

import com.alvidor.worldgen.SrgSafeVanilla;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BloodBlock extends Block {

    /**
     * Covers the full 16 by 16 footprint but is only 1 of 16 units tall.
     */
    public static final VoxelShape SHAPE = SrgSafeVanilla.blockBox(0, 0, 0, 16, 1, 16);

    public BloodBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Empty collision, so entities walk straight through it.
        return Shapes.m_83040_();
    }

    @Override
    public boolean m_6864_(BlockState state, BlockPlaceContext ctx) {
        // Placing any block on this spot overwrites the blood.
        return true;
    }

    @Override
    public boolean m_6724_(BlockState state) {
        return true;
    }

    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Each random tick has a 1 in 6 chance to remove the block.
        if (random.m_188503_(6) == 0) {
            level.m_7471_(pos, false);
        }
    }
}
