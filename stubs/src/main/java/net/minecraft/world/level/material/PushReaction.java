// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.material;

public class PushReaction {
    public static net.minecraft.world.level.material.PushReaction DESTROY = null;
    public static net.minecraft.world.level.material.PushReaction BLOCK = null;
    public PushReaction() {}
}
