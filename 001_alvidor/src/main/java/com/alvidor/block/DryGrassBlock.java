package com.alvidor.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A dry grass tuft that can only stand on blocks tagged {@code alvidor:dry_grass_soil}.
 */
public class DryGrassBlock extends BushBlock {
    /**
     * Only blocks listed in the alvidor:dry_grass_soil block tag can hold this tuft.
     */
    private static final TagKey<Block> DRY_SOIL = TagKey.m_203882_(
        Registries.f_256747_,
        new ResourceLocation("alvidor", "dry_grass_soil")
    );

    public DryGrassBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // Replaces the inherited placement rule rather than extending it. Only the block directly
        // below is checked.
        return level.m_8055_(pos.m_7495_()).m_204336_(DRY_SOIL);
    }
}
