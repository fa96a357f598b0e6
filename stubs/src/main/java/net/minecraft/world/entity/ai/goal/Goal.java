// Stand-in for Minecraft's Goal (host class; no registry serves Minecraft): one thing a mob can do, run by its GoalSelector; keeps the flags (controls) it takes.
package net.minecraft.world.entity.ai.goal;

public class Goal {
    // The controls the goal takes while it runs (m_7021_): a goal of a higher priority that needs one makes this one yield.
    private final java.util.EnumSet<net.minecraft.world.entity.ai.goal.Goal.Flag> flags = java.util.EnumSet.noneOf(Flag.class);
    public Goal() {}
    public boolean m_8036_() { return false; }
    /** Whether a running goal goes on: by default, while it could start (the mod's goals that define only canUse, e.g. its swim goal, run while it holds). */
    public boolean m_8045_() { return m_8036_(); }
    public void m_8041_() {}
    public void m_8037_() {}
    public void m_8056_() {}
    /** Whether the goal's tick runs every server tick; otherwise on the selector's full updates only. */
    public boolean m_183429_() { return false; }
    @SuppressWarnings("unchecked")
    public void m_7021_(java.util.EnumSet a0) { flags.clear(); flags.addAll(a0); }
    /** The controls the goal takes. */
    public java.util.EnumSet<net.minecraft.world.entity.ai.goal.Goal.Flag> m_7684_() { return flags; }
    public static enum Flag {
        MOVE, LOOK, JUMP, TARGET;
    }
}
