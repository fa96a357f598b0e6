// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.navigation;

/** A walker's navigation: it searches while its mob stands on the ground, is in water or lava, or rides; doors and fences as set. */
public class GroundPathNavigation extends net.minecraft.world.entity.ai.navigation.PathNavigation {
    public GroundPathNavigation() {}
    /** The navigation of the mob in the level (kept in f_26494_ and f_26495_). */
    public GroundPathNavigation(net.minecraft.world.entity.Mob a0, net.minecraft.world.level.Level a1) { super(a0, a1); }
    protected boolean m_7632_() { return f_26494_.m_20096_() || f_26494_.m_20069_() || f_26494_.m_20077_() || f_26494_.m_20159_(); }
    public void m_26477_(boolean a0) { f_26508_.m_77355_(a0); }
    public void m_148214_(boolean a0) {}
}
