// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level;

public class WorldGenLevel {
    public WorldGenLevel() {}
    public int m_141937_() { return 0; }
    public net.minecraft.world.level.block.state.BlockState m_8055_(java.lang.Object a0) { return null; }
    public void m_7731_(java.lang.Object a0, net.minecraft.world.level.block.state.BlockState a1, int a2) {}
    public long m_7328_() { return 0L; }
    public java.lang.Object m_7702_(java.lang.Object a0) { return null; }
    public int m_151558_() { return 0; }
    public java.lang.Object m_9598_() { return null; }
    public net.minecraft.world.level.material.FluidState m_6425_(net.minecraft.core.BlockPos.MutableBlockPos a0) { return null; }
    public net.minecraft.server.level.ServerLevel m_6018_() { return null; }
    public java.lang.Object m_6436_(net.minecraft.core.BlockPos a0) { return null; }
    public void m_7967_(net.minecraft.world.entity.monster.Monster a0) {}
    public int m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types a0, int a1, int a2) { return 0; }
}
