// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.navigation;

/** A walker's navigation: it searches while its mob stands on the ground, is in water or lava, or rides; doors and fences as set. */
public class GroundPathNavigation extends net.minecraft.world.entity.ai.navigation.PathNavigation {
    public GroundPathNavigation() {}
    /** The navigation of the mob in the level (kept in f_26494_ and f_26495_). */
    public GroundPathNavigation(net.minecraft.world.entity.Mob a0, net.minecraft.world.level.Level a1) { super(a0, a1); }
    protected boolean m_7632_() { return f_26494_.m_20096_() || f_26494_.m_20069_() || f_26494_.m_20077_() || f_26494_.m_20159_(); }
    /** A path to the block: a target in the air is first moved down onto the ground below it, one inside a solid block up to the first block above it that isn't solid. */
    public net.minecraft.world.level.pathfinder.Path m_7864_(net.minecraft.core.BlockPos a0, int a1) {
        while (a0.m_123342_() > f_26495_.m_141937_() && f_26495_.m_8055_(a0).m_60795_() && f_26495_.m_8055_(a0.m_7495_()).m_60795_()) a0 = a0.m_7495_();
        while (a0.m_123342_() < f_26495_.m_151558_() && f_26495_.m_8055_(a0).m_280296_()) a0 = a0.m_7494_();
        return super.m_7864_(a0, a1);
    }
    public void m_26477_(boolean a0) { f_26508_.m_77355_(a0); }
    public void m_148214_(boolean a0) {}
}
