// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.gametest.framework;

public class GameTestHelper {
    public GameTestHelper() {}
    public net.minecraft.server.level.ServerLevel m_177100_() { return null; }
    public void m_246336_(boolean a0, java.lang.String a1) {}
    public net.minecraft.core.BlockPos m_177449_(net.minecraft.core.BlockPos a0) { return null; }
    public void m_277053_(boolean a0, java.lang.String a1) {}
    public void m_177412_() {}
    public void m_177306_(long a0, java.lang.Runnable a1) {}
    public void m_177284_(java.lang.String a0) {}
    public void m_177423_(java.lang.Runnable a0) {}
    public void m_177361_(java.lang.Runnable a0) {}
    public long m_177436_() { return 0L; }
    public void m_177127_(long a0, java.lang.Runnable a1) {}
    public net.minecraft.world.level.block.state.BlockState m_177232_(net.minecraft.core.BlockPos a0) { return null; }
    public net.minecraft.world.phys.Vec3 m_177227_(net.minecraft.world.phys.Vec3 a0) { return null; }
    public net.minecraft.gametest.framework.GameTestSequence m_177425_() { return null; }
    public void m_177245_(net.minecraft.core.BlockPos a0, net.minecraft.world.level.block.Block a1) {}
}
