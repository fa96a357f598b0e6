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
    public static java.lang.Object SCAR_BLOCK;
    public void setPlanPrint(long a0, long a1) {}
    public java.util.List<java.lang.Object> getDamagesCopy(long a0) { return null; }
    public void removeDamage(long a0, net.minecraft.core.BlockPos a1) {}
    public void debugMarkRubble(net.minecraft.core.BlockPos a0) {}
    public boolean fillBreach(net.minecraft.server.level.ServerLevel a0, net.minecraft.core.BlockPos a1) { return false; }
    public boolean repairCrack(net.minecraft.server.level.ServerLevel a0, net.minecraft.core.BlockPos a1, float a2) { return false; }
    public java.lang.Long planPrint(long a0) { return null; }
    public static void reconcileUnfoldedUuid(net.minecraft.server.level.ServerLevel a0, java.util.UUID a1, java.util.UUID a2, java.lang.Object a3) {}
    public java.util.List<net.minecraft.core.BlockPos> breachesNear(net.minecraft.core.BlockPos a0, int a1) { return null; }
    public static float turretMobMeleeDamage() { return 0.0F; }
    public void markPlayerPlaced(long a0, net.minecraft.core.BlockPos a1) {}
    public boolean unmarkPlayerPlaced(long a0, net.minecraft.core.BlockPos a1) { return false; }
    public void addDamage(long a0, net.minecraft.core.BlockPos a1, net.minecraft.world.level.block.state.BlockState a2, long a3) {}
    public int openCount(java.util.UUID a0, java.lang.Record a1) { return 0; }
    public int graveCount(java.util.UUID a0, java.lang.Record a1) { return 0; }
    public boolean resetTolerance(java.lang.Long a0) { return false; }
    public void revive(java.lang.Enum a0) {}
    public static java.lang.Record currentHolder(net.minecraft.world.level.saveddata.SavedData a0, net.minecraft.world.level.saveddata.SavedData a1, java.lang.Record a2) { return null; }
    public java.util.List<java.util.UUID> beaconOwners() { return null; }
    public void hit(net.minecraft.server.level.ServerLevel a0, net.minecraft.core.BlockPos a1, float a2, java.lang.Object a3) {}
    public void add(net.minecraft.server.level.ServerLevel a0, long a1, java.lang.String a2, java.lang.String a3, java.lang.String a4) {}
    public void add(net.minecraft.server.level.ServerLevel a0, long a1, java.lang.String a2, java.lang.String a3, int a4) {}
    public int getTolerance(long a0, java.util.UUID a1) { return 0; }
    public void markWarned(long a0, java.util.UUID a1, long a2) {}
    public boolean fillBreach(net.minecraft.server.level.ServerLevel a0, net.minecraft.core.BlockPos a1, java.lang.Object a2) { return false; }
    public static boolean isWorkGarrison(net.minecraft.world.entity.monster.Monster a0, net.minecraft.server.level.ServerLevel a1, net.minecraft.world.level.saveddata.SavedData.CityToggle a2) { return false; }
    public void add(net.minecraft.server.level.ServerLevel a0, long a1, java.lang.String a2, java.lang.String a3) {}
    public void add(net.minecraft.server.level.ServerLevel a0, long a1, java.lang.String a2, java.lang.String a3, java.lang.String a4, int a5, java.lang.String a6) {}
    public void add(net.minecraft.server.level.ServerLevel a0, long a1, java.lang.Record a2, java.lang.String a3, java.lang.String a4, int a5, java.lang.String a6) {}
    public void add(net.minecraft.server.level.ServerLevel a0, long a1, java.lang.String a2, java.lang.String a3, java.lang.String a4, int a5) {}
    public void decreaseTolerance(long a0, java.util.UUID a1, int a2) {}
    public void increaseTolerance(long a0, java.util.UUID a1, int a2) {}
    public boolean hasCrime(java.util.UUID a0, java.lang.Record a1, net.minecraft.world.level.saveddata.SavedData.Crime a2) { return false; }
    public net.minecraft.core.BlockPos nearestBreach(net.minecraft.core.BlockPos a0, int a1, java.util.function.Function a2) { return null; }
    public net.minecraft.core.BlockPos nearestCrack(net.minecraft.core.BlockPos a0, int a1, java.util.function.Function a2) { return null; }
    public void addDamageIfAbsent(long a0, net.minecraft.core.BlockPos a1, net.minecraft.world.level.block.state.BlockState a2, long a3) {}
    public boolean reconcileSlotBody(net.minecraft.server.level.ServerLevel a0, net.minecraft.world.entity.monster.Monster a1) { return false; }
    public boolean addCrime(java.util.UUID a0, java.lang.String a1, java.lang.String a2, java.lang.Record a3, net.minecraft.world.level.saveddata.SavedData.Crime a4, long a5) { return false; }
    public void add(net.minecraft.network.chat.Component a0) {}
    public int gearOf(java.util.UUID a0) { return 0; }
    public java.lang.Object find(java.util.UUID a0, net.minecraft.resources.ResourceLocation a1) { return null; }
    public void forget(java.util.UUID a0, net.minecraft.resources.ResourceLocation a1) {}
    public boolean adminMap(net.minecraft.resources.ResourceLocation a0) { return false; }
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
    public static class CityReserve {
        public int guard;
        public int guardMax;
        public java.lang.Object roster;
        public CityReserve() {}
    }
    /* end of members written from callers */
}
