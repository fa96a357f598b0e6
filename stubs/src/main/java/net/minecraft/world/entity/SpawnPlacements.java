// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity;

public class SpawnPlacements {
    public SpawnPlacements() {}
    public static void m_21754_(net.minecraft.world.entity.EntityType a0, java.lang.Object a1, net.minecraft.world.level.levelgen.Heightmap.Types a2, java.util.function.Function a3) {}
    public static class Type {
        public static java.lang.Object ON_GROUND = null;
        public Type() {}
    }
}
