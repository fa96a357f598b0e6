// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.navigation;

/**
 * A mob's navigation: it asks its path finder (made by m_5532_ with a node budget of 16 per block of follow range)
 * for a path to a block or an entity, keeps the path it is told to follow, and each step passes the nodes the mob
 * has reached and gives the move control the next one (no movement is applied here). Done when it has no path or
 * the path is walked.
 */
public class PathNavigation {
    public net.minecraft.world.entity.Mob f_26494_;
    public net.minecraft.world.level.Level f_26495_;
    public net.minecraft.world.level.pathfinder.Path f_26496_;
    public net.minecraft.world.level.pathfinder.WalkNodeEvaluator f_26508_;
    private net.minecraft.world.level.pathfinder.PathFinder pathFinder;
    private double speedModifier;
    private float maxVisitedNodesMultiplier = 1.0F;
    public PathNavigation() {}
    /** The navigation of the mob in the level. */
    public PathNavigation(net.minecraft.world.entity.Mob a0, net.minecraft.world.level.Level a1) {
        this.f_26494_ = a0;
        this.f_26495_ = a1;
        this.pathFinder = m_5532_((int) Math.floor(a0.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22277_) * 16.0));
    }
    /** The path finder with this node budget (a walker's, unless a navigation makes another). */
    protected net.minecraft.world.level.pathfinder.PathFinder m_5532_(int a0) {
        this.f_26508_ = new net.minecraft.world.level.pathfinder.WalkNodeEvaluator();
        this.f_26508_.m_77351_(true);
        return new net.minecraft.world.level.pathfinder.PathFinder(this.f_26508_, a0);
    }
    public net.minecraft.world.level.pathfinder.Path m_26570_() { return f_26496_; }
    public boolean m_26571_() { return f_26496_ == null || f_26496_.m_77392_(); }
    public void m_26573_() { f_26496_ = null; }
    public void m_26517_(double a0) { speedModifier = a0; }
    /** A path to the block, within the mob's follow range. */
    public net.minecraft.world.level.pathfinder.Path m_7864_(net.minecraft.core.BlockPos a0, int a1) { return m_148222_(java.util.Set.of(a0), 8, false, a1, followRange()); }
    /** Follows the path at the speed modifier: false when there is none or it is already walked. */
    public boolean m_26536_(net.minecraft.world.level.pathfinder.Path a0, double a1) {
        f_26496_ = a0;
        if (a0 == null || m_26571_() || a0.m_77398_() <= 0) return false;
        speedModifier = a1;
        return true;
    }
    public boolean m_26519_(double a0, double a1, double a2, double a3) { return m_26536_(m_7864_(net.minecraft.core.BlockPos.m_274561_(a0, a1, a2), 1), a3); }
    public void m_26529_(float a0) { maxVisitedNodesMultiplier = a0; }
    /** A path to where the entity stands, within the mob's follow range. */
    public net.minecraft.world.level.pathfinder.Path m_6570_(net.minecraft.world.entity.Entity a0, int a1) { return m_148222_(java.util.Set.of(a0.m_20183_()), 16, true, a1, followRange()); }
    public boolean m_5624_(net.minecraft.world.entity.Entity a0, double a1) {
        net.minecraft.world.level.pathfinder.Path p = m_6570_(a0, 1);
        return p != null && m_26536_(p, a1);
    }
    public net.minecraft.core.BlockPos m_26567_() { return f_26509_; }
    public void m_7008_(boolean a0) { f_26508_.m_77358_(a0); }
    public boolean m_26572_() { return !m_26571_(); }
    /** Whether the navigation may search now (a walker: on the ground or riding). */
    protected boolean m_7632_() { return false; }
    /**
     * The search itself: none below the world, while no search may run, or while the path being walked already
     * heads for one of the targets; else the path finder searches a region around the mob (the follow range plus the
     * offset), and a path found becomes the navigation's target with its reach.
     */
    protected net.minecraft.world.level.pathfinder.Path m_148222_(java.util.Set<net.minecraft.core.BlockPos> a0, int a1, boolean a2, int a3, float a4) {
        if (a0.isEmpty() || f_26494_.m_20186_() < f_26495_.m_141937_() || !m_7632_()) return null;
        if (f_26496_ != null && !f_26496_.m_77392_() && a0.contains(f_26509_)) return f_26496_;
        net.minecraft.core.BlockPos from = a2 ? f_26494_.m_20183_().m_7494_() : f_26494_.m_20183_();
        int r = (int) (a4 + a1);
        net.minecraft.world.level.PathNavigationRegion region = new net.minecraft.world.level.PathNavigationRegion(f_26495_, from.m_7918_(-r, -r, -r), from.m_7918_(r, r, r));
        net.minecraft.world.level.pathfinder.Path p = pathFinder.m_77427_(region, f_26494_, a0, a4, a3, maxVisitedNodesMultiplier);
        if (p != null && p.m_77406_() != null) {
            f_26509_ = p.m_77406_();
            f_26510_ = a3;
            m_26565_();
        }
        return p;
    }
    private float followRange() { return (float) f_26494_.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22277_); }
    /**
     * The navigation's step, each server AI step of its mob: the nodes the mob has reached (within half its width or
     * 0.75 across, less than a block up or down) are passed, and the move control is given the next one.
     */
    public void m_7638_() {
        if (m_26571_()) return;
        double reach = f_26494_.m_20205_() > 0.75F ? f_26494_.m_20205_() / 2.0F : 0.75F - f_26494_.m_20205_() / 2.0F;
        while (!f_26496_.m_77392_()) {
            net.minecraft.core.BlockPos next = f_26496_.m_77400_();
            double dx = next.m_123341_() + 0.5 - f_26494_.m_20185_(), dz = next.m_123343_() + 0.5 - f_26494_.m_20189_();
            if (Math.abs(dx) >= reach || Math.abs(dz) >= reach || Math.abs(next.m_123342_() - f_26494_.m_20186_()) >= 1.0) break;
            f_26496_.m_77374_();
        }
        if (m_26571_()) return;
        net.minecraft.core.BlockPos next = f_26496_.m_77400_();
        f_26494_.m_21566_().m_6849_(next.m_123341_() + 0.5, next.m_123342_(), next.m_123343_() + 0.5, speedModifier);
    }
    // The target and reach of the path being followed, and the stuck timer's reset, reached by reflection.
    private net.minecraft.core.BlockPos f_26509_;
    private int f_26510_;
    private void m_26565_() {}
}
