// Stand-in for Minecraft's TargetGoal (host class; no registry serves Minecraft): a goal that picks a target for its mob.
package net.minecraft.world.entity.ai.goal.target;

public class TargetGoal extends net.minecraft.world.entity.ai.goal.Goal {
    private net.minecraft.world.entity.Mob mob;
    public TargetGoal() {}
    public TargetGoal(java.lang.Object a0, boolean a1) { mob = (net.minecraft.world.entity.Mob) a0; }
    public boolean m_8036_() { return false; }
    public void m_8056_() {}
    /** Whether the goal's mob may take the entity as its target under the conditions. */
    public boolean m_26150_(net.minecraft.world.entity.LivingEntity a0, net.minecraft.world.entity.ai.targeting.TargetingConditions a1) { return a1.m_26885_(mob, a0); }
}
