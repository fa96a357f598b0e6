// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block;

public class PointedDripstoneBlock {
    public static java.lang.Object f_154009_ = null;
    public static java.lang.Object f_154010_ = null;
    public PointedDripstoneBlock() {}
}
