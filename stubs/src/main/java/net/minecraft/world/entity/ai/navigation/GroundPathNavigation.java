// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.navigation;

public class GroundPathNavigation extends net.minecraft.world.entity.ai.navigation.PathNavigation {
    public net.minecraft.world.level.pathfinder.WalkNodeEvaluator f_26508_;
    public net.minecraft.world.entity.Mob f_26494_;
    public net.minecraft.world.level.pathfinder.Path f_26496_;
    public net.minecraft.world.level.Level f_26495_;
    public GroundPathNavigation() {}
    /** The navigation of the mob in the level (kept in f_26494_ and f_26495_). */
    public GroundPathNavigation(net.minecraft.world.entity.Mob a0, net.minecraft.world.level.Level a1) { this.f_26494_ = a0; this.f_26495_ = a1; }
    protected net.minecraft.world.level.pathfinder.PathFinder m_5532_(int a0) { return null; }
    public void m_26529_(float a0) {}
    public net.minecraft.world.level.pathfinder.Path m_7864_(net.minecraft.core.BlockPos a0, int a1) { return null; }
    public net.minecraft.world.level.pathfinder.Path m_6570_(net.minecraft.world.entity.Entity a0, int a1) { return null; }
    protected net.minecraft.world.level.pathfinder.Path m_148222_(java.util.Set<net.minecraft.core.BlockPos> a0, int a1, boolean a2, int a3, float a4) { return null; }
    protected boolean m_7632_() { return false; }
    public void m_7638_() {}
    public void m_26573_() {}
    public boolean m_26536_(net.minecraft.world.level.pathfinder.Path a0, double a1) { return false; }
    public boolean m_26519_(double a0, double a1, double a2, double a3) { return false; }
    public boolean m_5624_(net.minecraft.world.entity.Entity a0, double a1) { return false; }
    public void m_26477_(boolean a0) {}
    public void m_148214_(boolean a0) {}
    public void m_7008_(boolean a0) {}
    public net.minecraft.core.BlockPos m_26567_() { return null; }
}
