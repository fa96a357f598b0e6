// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity;

/** The spawn placement of each entity kind: where it stands, which heightmap it spawns on, and its spawn rule. */
public class SpawnPlacements {
    private static final java.util.Map<EntityType<?>, Data> DATA = new java.util.HashMap<>();
    private record Data(Type placement, net.minecraft.world.level.levelgen.Heightmap.Types heightmap, SpawnPredicate<?> predicate) {}
    public SpawnPlacements() {}
    /** Registers a kind's placement once; a second registration for the same kind fails. */
    public static <T extends net.minecraft.world.entity.Entity> void m_21754_(net.minecraft.world.entity.EntityType<T> a0, net.minecraft.world.entity.SpawnPlacements.Type a1, net.minecraft.world.level.levelgen.Heightmap.Types a2, net.minecraft.world.entity.SpawnPlacements.SpawnPredicate<T> a3) {
        if (DATA.putIfAbsent(a0, new Data(a1, a2, a3)) != null) throw new IllegalStateException("Duplicate spawn placement registration for " + a0);
    }
    /** Registers a kind's placement over any earlier one (the Forge event's REPLACE). */
    public static <T extends net.minecraft.world.entity.Entity> void replace(net.minecraft.world.entity.EntityType<T> a0, net.minecraft.world.entity.SpawnPlacements.Type a1, net.minecraft.world.level.levelgen.Heightmap.Types a2, net.minecraft.world.entity.SpawnPlacements.SpawnPredicate<T> a3) {
        DATA.put(a0, new Data(a1, a2, a3));
    }
    /** Whether a mob of this kind may spawn here (checkSpawnRules): its registered rule, or yes for a kind without one. */
    @SuppressWarnings("unchecked")
    public static <T extends net.minecraft.world.entity.Entity> boolean m_217074_(net.minecraft.world.entity.EntityType<T> a0, net.minecraft.world.level.ServerLevelAccessor a1, net.minecraft.world.entity.MobSpawnType a2, net.minecraft.core.BlockPos a3, net.minecraft.util.RandomSource a4) {
        Data d = DATA.get(a0);
        return d == null || ((SpawnPredicate<T>) d.predicate()).test(a0, a1, a2, a3, a4);
    }
    public enum Type {
        ON_GROUND
    }
    @FunctionalInterface
    public interface SpawnPredicate<T extends net.minecraft.world.entity.Entity> {
        boolean test(net.minecraft.world.entity.EntityType<T> a0, net.minecraft.world.level.ServerLevelAccessor a1, net.minecraft.world.entity.MobSpawnType a2, net.minecraft.core.BlockPos a3, net.minecraft.util.RandomSource a4);
    }
}
