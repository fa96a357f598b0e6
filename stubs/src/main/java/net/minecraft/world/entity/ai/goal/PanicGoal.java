// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.goal;

/** A mob that was hurt runs to a random spot nearby at its speed modifier. */
public class PanicGoal extends net.minecraft.world.entity.ai.goal.Goal {
    public net.minecraft.world.entity.Mob f_25684_;
    private double speedModifier;
    private double posX, posY, posZ;
    public PanicGoal() {}
    /** The goal of this mob (kept in f_25684_); it takes the mob's movement. */
    public PanicGoal(net.minecraft.world.entity.PathfinderMob a0, double a1) {
        this.f_25684_ = a0;
        this.speedModifier = a1;
        this.m_7021_(java.util.EnumSet.of(Goal.Flag.MOVE));
    }
    /** Whether the mob panics: it was hurt by a mob or burns; it then picks a spot up to 5 blocks away. */
    public boolean m_8036_() {
        if (f_25684_.m_21188_() == null && !f_25684_.m_6060_()) return false;
        net.minecraft.util.RandomSource r = f_25684_.m_217043_();
        posX = f_25684_.m_20185_() + r.m_188503_(11) - 5;
        posY = f_25684_.m_20186_() + r.m_188503_(9) - 4;
        posZ = f_25684_.m_20189_() + r.m_188503_(11) - 5;
        return true;
    }
    public void m_8056_() { f_25684_.f_21344_.m_26519_(posX, posY, posZ, speedModifier); }
    public boolean m_8045_() { return !f_25684_.f_21344_.m_26571_(); }
}
