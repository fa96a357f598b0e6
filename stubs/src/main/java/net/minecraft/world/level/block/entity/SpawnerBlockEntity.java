// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: a spawner's block entity, holding its spawner, whose data it saves and loads.
package net.minecraft.world.level.block.entity;

public class SpawnerBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
    // The spawner's kind.
    private static final net.minecraft.world.level.block.entity.BlockEntityType<SpawnerBlockEntity> SPAWNER = new net.minecraft.world.level.block.entity.BlockEntityType<>(SpawnerBlockEntity::new, java.util.List.of());
    private final net.minecraft.world.level.BaseSpawner spawner = new net.minecraft.world.level.BaseSpawner();
    public SpawnerBlockEntity() {}
    public SpawnerBlockEntity(net.minecraft.core.BlockPos a0, net.minecraft.world.level.block.state.BlockState a1) { super(SPAWNER, a0, a1); }
    /** getSpawner. */
    public net.minecraft.world.level.BaseSpawner m_59801_() { return spawner; }
    /** saveWithoutMetadata: the spawner's data (its SpawnData). */
    public net.minecraft.nbt.CompoundTag m_187482_() { net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag(); if (spawner.spawnData != null) t.m_128365_("SpawnData", spawner.spawnData.m_6426_()); return t; }
    /** load: the spawner takes the tag's SpawnData, and its display entity is made anew. */
    public void m_142466_(net.minecraft.nbt.CompoundTag a0) { spawner.spawnData = a0.m_128441_("SpawnData") ? a0.m_128469_("SpawnData") : null; spawner.displayEntity = null; }
}
