// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.goal;

public class FloatGoal {
    public FloatGoal() {}
    public FloatGoal(java.lang.Object a0) {}
}
