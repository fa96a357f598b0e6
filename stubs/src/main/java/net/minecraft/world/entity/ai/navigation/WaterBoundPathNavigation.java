// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.navigation;

public class WaterBoundPathNavigation extends net.minecraft.world.entity.ai.navigation.PathNavigation {
    public WaterBoundPathNavigation(net.minecraft.world.entity.Mob a0, net.minecraft.world.level.Level a1) {}
}
