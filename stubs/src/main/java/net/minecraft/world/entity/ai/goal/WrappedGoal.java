// Stand-in for Minecraft's WrappedGoal (host class; no registry serves Minecraft): a goal in a selector, with its priority and whether it runs; it passes each call on to the goal.
package net.minecraft.world.entity.ai.goal;

public class WrappedGoal extends net.minecraft.world.entity.ai.goal.Goal {
    private net.minecraft.world.entity.ai.goal.Goal f_25994_;
    private int priority;
    private boolean running;
    public WrappedGoal() {}
    /** The goal at the priority. */
    public WrappedGoal(int priority, net.minecraft.world.entity.ai.goal.Goal goal) {
        this.priority = priority;
        this.f_25994_ = goal;
    }
    public net.minecraft.world.entity.ai.goal.Goal m_26015_() { return f_25994_; }
    public boolean m_7620_() { return running; }
    public java.util.EnumSet<net.minecraft.world.entity.ai.goal.Goal.Flag> m_7684_() { return f_25994_.m_7684_(); }
    public int m_26012_() { return priority; }
    public boolean m_8036_() { return f_25994_.m_8036_(); }
    public boolean m_8045_() { return f_25994_.m_8045_(); }
    public boolean m_183429_() { return f_25994_.m_183429_(); }
    /** Starts the goal (it runs from now on). */
    public void m_8056_() {
        if (running) return;
        running = true;
        f_25994_.m_8056_();
    }
    public void m_8037_() { f_25994_.m_8037_(); }
    public void m_8041_() {
        if (!running) return;
        running = false;
        f_25994_.m_8041_();
    }
}
