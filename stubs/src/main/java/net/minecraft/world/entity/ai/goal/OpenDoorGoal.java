// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.goal;

public class OpenDoorGoal {
    public OpenDoorGoal() {}
    public OpenDoorGoal(net.minecraft.world.entity.monster.Monster a0, boolean a1) {}
}
