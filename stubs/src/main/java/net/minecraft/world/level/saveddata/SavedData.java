// Stand-in for Minecraft's SavedData (host class; no registry serves Minecraft): world data saved to NBT when dirty.
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {
    private boolean dirty;

    /** Writes this data into the tag and returns it; the storage calls this. Most data overrides it. */
    public CompoundTag m_7176_(CompoundTag tag) { return save(tag); }

    /** Mojang name of m_7176_: a few files override this one instead. */
    public CompoundTag save(CompoundTag tag) { return tag; }

    /** Marks the data as changed, so the next save writes it. */
    public void m_77762_() { m_77760_(true); }

    public void m_77760_(boolean dirty) { this.dirty = dirty; }

    /** Mojang name of m_77762_, used by a few files. */
    public void setDirty() { m_77762_(); }


    /** Stand-in helper for DimensionDataStorage: whether the data changed since the last save. */
    public boolean isDirty() { return dirty; }
    /* members written from the mod's callers */
    public void debugMarkRubble(net.minecraft.core.BlockPos a0) {}
    public boolean fillBreach(net.minecraft.server.level.ServerLevel a0, net.minecraft.core.BlockPos a1) { return false; }
    public boolean repairCrack(net.minecraft.server.level.ServerLevel a0, net.minecraft.core.BlockPos a1, float a2) { return false; }
    public java.util.List<net.minecraft.core.BlockPos> breachesNear(net.minecraft.core.BlockPos a0, int a1) { return null; }
    public int openCount(java.util.UUID a0, java.lang.Record a1) { return 0; }
    public int graveCount(java.util.UUID a0, java.lang.Record a1) { return 0; }
    public boolean fillBreach(net.minecraft.server.level.ServerLevel a0, net.minecraft.core.BlockPos a1, java.lang.Object a2) { return false; }
    public static boolean isWorkGarrison(net.minecraft.world.entity.monster.Monster a0, net.minecraft.server.level.ServerLevel a1, net.minecraft.world.level.saveddata.SavedData.CityToggle a2) { return false; }
    public net.minecraft.core.BlockPos nearestBreach(net.minecraft.core.BlockPos a0, int a1, java.util.function.Function a2) { return null; }
    public net.minecraft.core.BlockPos nearestCrack(net.minecraft.core.BlockPos a0, int a1, java.util.function.Function a2) { return null; }
    public boolean hasCrime(java.util.UUID a0, java.lang.Record a1, net.minecraft.world.level.saveddata.SavedData.Crime a2) { return false; }
    public boolean addCrime(java.util.UUID a0, java.lang.String a1, java.lang.String a2, java.lang.Record a3, net.minecraft.world.level.saveddata.SavedData.Crime a4, long a5) { return false; }
    public static enum Crime {
        TRESPASS, NARKO_SPAWN, MURDER, JAILBREAK, VANDALISM;
    }
    public static class CityToggle {
        public static net.minecraft.world.level.saveddata.SavedData.CityToggle MINE_RESOURCES = null;
        public static net.minecraft.world.level.saveddata.SavedData.CityToggle CRAFT_ITEMS = null;
        public static net.minecraft.world.level.saveddata.SavedData.CityToggle USE_CHESTS = null;
        public static net.minecraft.world.level.saveddata.SavedData.CityToggle BREED_ANIMALS = null;
        public CityToggle() {}
    }
    /* end of members written from callers */
}
