// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.goal;

public class FloatGoal extends net.minecraft.world.entity.ai.goal.Goal {
    public FloatGoal() {}
    public FloatGoal(net.minecraft.world.entity.Mob a0) {}
}
