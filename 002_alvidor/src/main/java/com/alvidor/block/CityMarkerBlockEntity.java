/*
 * Block entity that stores a free-form compound tag for each marker and saves it under the key
 * marker_data.
 */
package com.alvidor.block;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block entity de los markers de ciudad: guarda un tag de datos libre.
 */
public class CityMarkerBlockEntity extends BlockEntity {

    private CompoundTag markerData = new CompoundTag();

    public CityMarkerBlockEntity(BlockPos pos, BlockState state) {
        super(KenshiBlockEntities.CITY_MARKER.get(), pos, state);
    }

    /** Datos libres del marker. */
    public CompoundTag getMarkerData() { return markerData; }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("marker_data", markerData.m_6426_());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // This replaces the whole tag instead of merging into it, so a tag that getMarkerData
        // handed out earlier no longer reflects the loaded data.
        markerData = tag.m_128469_("marker_data");
    }
}
