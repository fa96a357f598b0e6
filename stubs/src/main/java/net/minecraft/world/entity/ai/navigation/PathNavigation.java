// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
    public PathNavigation() {}
    public net.minecraft.world.level.pathfinder.Path m_26570_() { return null; }
    public boolean m_26571_() { return false; }
    public void m_26573_() {}
    public void m_26517_(double a0) {}
    public net.minecraft.world.level.pathfinder.Path m_7864_(net.minecraft.core.BlockPos a0, int a1) { return null; }
    public boolean m_26536_(net.minecraft.world.level.pathfinder.Path a0, double a1) { return false; }
    public boolean m_26519_(double a0, double a1, double a2, double a3) { return false; }
    public void m_26529_(float a0) {}
    public net.minecraft.world.level.pathfinder.Path m_6570_(net.minecraft.world.entity.Entity a0, int a1) { return null; }
    public net.minecraft.core.BlockPos m_26567_() { return null; }
    public void m_7008_(boolean a0) {}
    public boolean m_26572_() { return false; }
    /** The navigation's step, each server AI step of its mob (a plain navigation follows no path). */
    public void m_7638_() {}
    // The target and reach of the path being followed, and the stuck timer's reset, reached by reflection.
    private net.minecraft.core.BlockPos f_26509_;
    private int f_26510_;
    private void m_26565_() {}
}
