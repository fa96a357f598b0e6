// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity;

public class Pose {
    public static net.minecraft.world.entity.Pose SITTING = null;
    public static net.minecraft.world.entity.Pose STANDING = null;
    public static net.minecraft.world.entity.Pose SWIMMING = null;
    public static net.minecraft.world.entity.Pose FALL_FLYING = null;
    public static net.minecraft.world.entity.Pose SLEEPING = null;
    public Pose() {}
}
