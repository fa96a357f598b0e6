// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.projectile;

public class FireworkRocketEntity {
    public FireworkRocketEntity() {}
    public FireworkRocketEntity(net.minecraft.world.level.Level a0, net.minecraft.world.item.ItemStack a1, net.minecraft.world.entity.monster.Monster a2) {}
}
