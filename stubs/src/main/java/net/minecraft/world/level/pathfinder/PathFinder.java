// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.pathfinder;

public class PathFinder {
    public PathFinder() {}
    public PathFinder(java.lang.Object a0, int a1) {}
    public net.minecraft.world.level.pathfinder.Path m_77427_(net.minecraft.world.level.PathNavigationRegion a0, net.minecraft.world.entity.Mob a1, java.util.Set<net.minecraft.core.BlockPos> a2, float a3, int a4, float a5) { return null; }
}
