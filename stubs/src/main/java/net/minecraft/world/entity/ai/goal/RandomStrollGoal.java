// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.goal;

public class RandomStrollGoal extends net.minecraft.world.entity.ai.goal.Goal {
    public RandomStrollGoal() {}
    public RandomStrollGoal(net.minecraft.world.entity.PathfinderMob a0, double a1) {}
    public boolean m_8036_() { return false; }
}
