// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.entity;

public class Visibility {
    public static net.minecraft.world.level.entity.Visibility HIDDEN = null;
    public Visibility() {}
}
