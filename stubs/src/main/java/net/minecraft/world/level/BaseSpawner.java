// Stand-in for Minecraft's BaseSpawner (host class; no registry serves Minecraft): a mob spawner's logic, written from the mod's callers.
package net.minecraft.world.level;

public class BaseSpawner {
    public BaseSpawner() {}
    public net.minecraft.world.entity.Entity m_253067_(net.minecraft.world.level.Level a0, net.minecraft.util.RandomSource a1, net.minecraft.core.BlockPos a2) { return null; }
}
