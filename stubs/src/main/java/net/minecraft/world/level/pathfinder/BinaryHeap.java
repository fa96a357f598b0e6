// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.pathfinder;

public class BinaryHeap {
    public BinaryHeap() {}
    public void m_77081_() {}
    public void m_77084_(net.minecraft.world.level.pathfinder.Node a0) {}
    public boolean m_77092_() { return false; }
    public net.minecraft.world.level.pathfinder.Node m_77091_() { return null; }
    public void m_77086_(net.minecraft.world.level.pathfinder.Node a0, float a1) {}
}
