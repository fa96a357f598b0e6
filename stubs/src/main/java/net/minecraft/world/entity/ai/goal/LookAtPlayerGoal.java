// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.goal;

public class LookAtPlayerGoal extends net.minecraft.world.entity.ai.goal.Goal {
    public LookAtPlayerGoal() {}
    public LookAtPlayerGoal(net.minecraft.world.entity.Mob a0, java.lang.Class a1, float a2) {}
    public boolean m_8036_() { return false; }
}
