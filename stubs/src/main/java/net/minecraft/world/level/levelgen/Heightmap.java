// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public Heightmap() {}
    public static void m_64256_(net.minecraft.world.level.chunk.LevelChunk a0, java.util.EnumSet a1) {}
    public static enum Types {
        WORLD_SURFACE, MOTION_BLOCKING_NO_LEAVES, OCEAN_FLOOR_WG, MOTION_BLOCKING, OCEAN_FLOOR, WORLD_SURFACE_WG;
    }
}
