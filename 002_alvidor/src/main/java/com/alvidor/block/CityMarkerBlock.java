/*
 * Block type for city markers. Each instance keeps one MarkerType, fixed at construction, and
 * creates a CityMarkerBlockEntity at every position where it is placed. That type decides how the
 * block renders: only trade points use a plain block model, and every other marker is drawn
 * through its block entity.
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

    /**
     * Final and set only in the constructor, so every marker type needs its own block instance.
     */
    public final MarkerType markerType;

    public CityMarkerBlock(MarkerType type) {
        super(SrgSafeVanilla.blockPropertiesNoLootTable(
                SrgSafeVanilla.blockPropertiesNoCollission(
                        SrgSafeVanilla.blockPropertiesNoOcclusion(
                                SrgSafeVanilla.blockPropertiesStrength(SrgSafeVanilla.blockPropertiesOf(), -1.0f, 3600000.0f)
                        )
                )
        ));
        this.markerType = type;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // El trade point se pinta con modelo; el resto, animado por su block entity.
        return markerType == MarkerType.TRADE_POINT
                ? RenderShape.MODEL
                : RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new CityMarkerBlockEntity(pos, state);
    }
}
