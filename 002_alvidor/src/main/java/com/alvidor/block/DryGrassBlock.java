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
 * Hierba seca: solo se sostiene sobre bloques del tag dry_grass_soil.
 */
public class DryGrassBlock extends BushBlock {

    /**
     * Looked up in the block registry as alvidor:dry_grass_soil. Soil is defined by data, not
     * code.
     */
    private static final TagKey<Block> DRY_SOIL =
            TagKey.m_203882_(
                    Registries.f_256747_,
                    new ResourceLocation("alvidor",
                            "dry_grass_soil"));

    public DryGrassBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // Replaces BushBlock's placement check, so only the tag decides. Any block below outside
        // the tag fails, including vanilla grass if it is not tagged.
        return level.m_8055_(pos.m_7495_()).m_204336_(DRY_SOIL);
    }
}
