// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.storage.loot;

public class LootTable {
    public LootTable() {}
    public void m_287228_(net.minecraft.world.level.storage.loot.LootParams a0, java.util.function.Function a1) {}
}
