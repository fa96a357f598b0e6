// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level;

public interface WorldGenLevel extends net.minecraft.world.level.ServerLevelAccessor {
    default int m_141937_() { return 0; }
    default net.minecraft.world.level.block.state.BlockState m_8055_(java.lang.Object a0) { return null; }
    /**
     * Setting a block does nothing in this stub, unlike the game's level, where the state is
     * placed at the position.
     */
    default void m_7731_(java.lang.Object a0, net.minecraft.world.level.block.state.BlockState a1, int a2) {}
    default long m_7328_() { return 0L; }
    default net.minecraft.world.level.block.entity.BlockEntity m_7702_(java.lang.Object a0) { return null; }
    default int m_151558_() { return 0; }
    default net.minecraft.core.RegistryAccess m_9598_() { return null; }
    default net.minecraft.world.level.material.FluidState m_6425_(net.minecraft.core.BlockPos.MutableBlockPos a0) { return null; }
    default net.minecraft.server.level.ServerLevel m_6018_() { return null; }
    default net.minecraft.world.DifficultyInstance m_6436_(net.minecraft.core.BlockPos a0) { return null; }
    default boolean m_7967_(net.minecraft.world.entity.Entity a0) { return false; }
    default int m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types a0, int a1, int a2) { return 0; }
}
