// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.storage.loot;

public class LootDataManager {
    public LootDataManager() {}
    public net.minecraft.world.level.storage.loot.LootTable m_278676_(net.minecraft.resources.ResourceLocation a0) { return null; }
}
