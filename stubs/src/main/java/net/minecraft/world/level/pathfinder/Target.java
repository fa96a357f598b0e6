// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.pathfinder;

public class Target {
    public Target() {}
    public void m_77509_() {}
    public net.minecraft.world.level.pathfinder.Node m_77508_() { return null; }
    public void m_77503_(float a0, net.minecraft.world.level.pathfinder.Node a1) {}
}
