package com.alvidor.worldgen.city;

import com.alvidor.worldgen.faction.WorldFaction;
import com.alvidor.worldgen.feature.CityWallFeature;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * A {@link StructureProcessor} that re-dresses a structure's placeholder wall blocks in
 * the owning faction's palette: one placeholder becomes the faction's wall block, the
 * other its wall accent (or the wall block when the faction has no accent). Every other
 * block stays exactly as the template placed it.
 */
public final class FactionMaterialProcessor extends StructureProcessor {

    /**
     * The palette is fixed per instance, so each faction needs its own processor.
     */
    private final WorldFaction faction;

    public FactionMaterialProcessor(WorldFaction faction) {
        this.faction = faction;
    }

    @Override
    public StructureTemplate.StructureBlockInfo m_7382_(LevelReader level,
            BlockPos origin, BlockPos pos,
            StructureTemplate.StructureBlockInfo raw,
            StructureTemplate.StructureBlockInfo processed,
            StructurePlaceSettings settings) {
        // This tests the processed state, so it sees any swaps made by earlier processors.
        // Position and block-entity NBT are carried over. The placeholder's own block-state
        // properties are not.
        if (processed.f_74676_().m_60713_(Blocks.f_50542_)) {
            return new StructureTemplate.StructureBlockInfo(processed.f_74675_(),
                    CityWallFeature.wallBlock(faction), processed.f_74677_());
        }
        if (processed.f_74676_().m_60713_(Blocks.f_50543_)) {
            BlockState accent = CityWallFeature.wallAccent(faction);
            return new StructureTemplate.StructureBlockInfo(processed.f_74675_(),
                    accent != null ? accent : CityWallFeature.wallBlock(faction),
                    processed.f_74677_());
        }
        return processed;
    }

    @Override
    protected StructureProcessorType<?> m_6953_() {
        return StructureProcessorType.f_74461_;
    }
}
