// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.pathfinder;

public class Path {
    public Path() {}
    public Path(java.util.List a0, net.minecraft.core.BlockPos a1, boolean a2) {}
    public boolean m_77403_() { return false; }
    public net.minecraft.world.level.pathfinder.Node m_77395_() { return null; }
    public int m_77398_() { return 0; }
    public boolean m_77392_() { return false; }
    public int m_77399_() { return 0; }
    public net.minecraft.world.level.pathfinder.Node m_77375_(int a0) { return null; }
    public net.minecraft.core.BlockPos m_77406_() { return null; }
    public void m_77393_(int a0) {}
    public int m_77407_() { return 0; }
    public net.minecraft.core.BlockPos m_77400_() { return null; }
    public void m_77374_() {}
    public net.minecraft.core.BlockPos m_77396_(int a0) { return null; }
}
