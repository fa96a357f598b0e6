// Stand-in for Minecraft's SavedData (host class; no registry serves Minecraft): world data saved to NBT when dirty.
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {
    private boolean dirty;

    /** Writes this data into the tag and returns it; the storage calls this. Most data overrides it. */
    public CompoundTag m_7176_(CompoundTag tag) { return tag; }

    /** Marks the data as changed, so the next save writes it. */
    public void m_77762_() { m_77760_(true); }

    public void m_77760_(boolean dirty) { this.dirty = dirty; }


    /** Stand-in helper for DimensionDataStorage: whether the data changed since the last save. */
    public boolean isDirty() { return dirty; }
    /* members written from the mod's callers */
    public void debugMarkRubble(net.minecraft.core.BlockPos a0) {}
    /* end of members written from callers */
}
