// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.goal;

public class OpenDoorGoal extends net.minecraft.world.entity.ai.goal.Goal {
    public OpenDoorGoal() {}
    public OpenDoorGoal(net.minecraft.world.entity.Mob a0, boolean a1) {}
}
