// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity;

public class MobCategory {
    public static net.minecraft.world.entity.MobCategory CREATURE = null;
    public static net.minecraft.world.entity.MobCategory MONSTER = null;
    public static net.minecraft.world.entity.MobCategory MISC = null;
    public MobCategory() {}
}
