// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.levelgen.placement;

public class PlacementContext {
    public PlacementContext() {}
    public PlacementContext(net.minecraft.server.level.ServerLevel a0, net.minecraft.world.level.chunk.ChunkGenerator a1, java.util.Optional a2) {}
    public net.minecraft.world.level.WorldGenLevel m_191831_() { return null; }
}
