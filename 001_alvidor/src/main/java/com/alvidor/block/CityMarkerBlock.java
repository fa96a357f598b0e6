/*
 * Marker blocks with destroy strength -1 and very high explosion resistance, no collision, no
 * occlusion and no loot table; each instance remembers its MarkerType and creates a
 * CityMarkerBlockEntity.
 */
package com.alvidor.block;

import com.alvidor.worldgen.SrgSafeVanilla;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class CityMarkerBlock extends BaseEntityBlock {
    public final MarkerType markerType;

    public CityMarkerBlock(MarkerType type) {
        super(SrgSafeVanilla.blockPropertiesNoLootTable(SrgSafeVanilla.blockPropertiesNoCollission(SrgSafeVanilla.blockPropertiesNoOcclusion(SrgSafeVanilla.blockPropertiesStrength(SrgSafeVanilla.blockPropertiesOf(), -1.0f, 3600000.0f)))));
        markerType = type;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // Only TRADE_POINT draws its block model; every other marker uses the animated
        // entity-block shape, which leaves drawing to a block entity renderer.
        return markerType == MarkerType.TRADE_POINT ? RenderShape.MODEL : RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new CityMarkerBlockEntity(pos, state);
    }
}
