// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.storage.loot;

public class LootDataManager {
    public LootDataManager() {}
    /** getLootTable: the table of the id, an empty one for an id the data do not give (here, every id). */
    public net.minecraft.world.level.storage.loot.LootTable m_278676_(net.minecraft.resources.ResourceLocation a0) { return new net.minecraft.world.level.storage.loot.LootTable(); }
}
