// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.goal;

public class LookAtPlayerGoal {
    public LookAtPlayerGoal() {}
    public LookAtPlayerGoal(java.lang.Object a0, java.lang.Class a1, float a2) {}
    public boolean m_8036_() { return false; }
    public boolean m_8045_() { return false; }
}
