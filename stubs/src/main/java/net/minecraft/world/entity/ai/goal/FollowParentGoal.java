// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.goal;

public class FollowParentGoal extends net.minecraft.world.entity.ai.goal.Goal {
    public FollowParentGoal() {}
    public FollowParentGoal(net.minecraft.world.entity.animal.Animal a0, double a1) {}
}
