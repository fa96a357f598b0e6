// Stand-in for Minecraft's BaseSpawner (host class; no registry serves Minecraft): a mob spawner's logic, written from the mod's callers.
package net.minecraft.world.level;

public class BaseSpawner {
    /** The next spawn's data (its "entity" tag names what it spawns), kept by the spawner's block entity. */
    public net.minecraft.nbt.CompoundTag spawnData;
    public net.minecraft.world.entity.Entity displayEntity;
    public BaseSpawner() {}
    /** getOrCreateDisplayEntity: the entity made from the spawn data's entity tag, or null without one. */
    public net.minecraft.world.entity.Entity m_253067_(net.minecraft.world.level.Level a0, net.minecraft.util.RandomSource a1, net.minecraft.core.BlockPos a2) {
        if (displayEntity == null && spawnData != null) displayEntity = net.minecraft.world.entity.EntityType.m_20645_(spawnData.m_128469_("entity"), a0, e -> e);
        return displayEntity;
    }
}
