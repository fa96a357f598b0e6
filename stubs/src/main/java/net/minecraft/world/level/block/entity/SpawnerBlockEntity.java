// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block.entity;

public class SpawnerBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
    public SpawnerBlockEntity() {}
    public net.minecraft.world.level.BaseSpawner m_59801_() { return null; }
    public net.minecraft.nbt.CompoundTag m_187482_() { return null; }
    public void m_142466_(net.minecraft.nbt.CompoundTag a0) {}
}
