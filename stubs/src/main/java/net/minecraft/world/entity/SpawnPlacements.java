// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity;

public class SpawnPlacements {
    public SpawnPlacements() {}
    public static <T extends net.minecraft.world.entity.Entity> void m_21754_(net.minecraft.world.entity.EntityType<T> a0, net.minecraft.world.entity.SpawnPlacements.Type a1, net.minecraft.world.level.levelgen.Heightmap.Types a2, net.minecraft.world.entity.SpawnPlacements.SpawnPredicate<T> a3) {}
    public enum Type {
        ON_GROUND
    }
    @FunctionalInterface
    public interface SpawnPredicate<T extends net.minecraft.world.entity.Entity> {
        boolean test(net.minecraft.world.entity.EntityType<T> a0, net.minecraft.world.level.ServerLevelAccessor a1, net.minecraft.world.entity.MobSpawnType a2, net.minecraft.core.BlockPos a3, net.minecraft.util.RandomSource a4);
    }
}
