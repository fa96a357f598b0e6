/*
 * Block entity that holds one compound of marker data and stores it in the block entity's saved
 * NBT under the key marker_data.
 */
package com.alvidor.block;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CityMarkerBlockEntity extends BlockEntity {

    private CompoundTag markerData = new CompoundTag();

    public CityMarkerBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType<?>) KenshiBlockEntities.CITY_MARKER.get(), pos, state);
    }

    public CompoundTag getMarkerData() { return markerData; }

    /**
     * Keeps the given tag itself rather than a copy, then marks the entity changed so the new data
     * gets saved.
     */
    public void setMarkerData(CompoundTag data) {
        this.markerData = data;
        m_6596_();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("marker_data", markerData.m_6426_());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A missing key loads as an empty compound, so markerData stays non-null after loading.
        markerData = tag.m_128469_("marker_data");
    }
}
