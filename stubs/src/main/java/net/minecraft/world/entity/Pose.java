// Stand-in for Minecraft's Pose (host class; no registry serves Minecraft): an entity's pose; each named pose is a distinct value.
package net.minecraft.world.entity;

public class Pose {
    public static net.minecraft.world.entity.Pose SITTING = new Pose();
    public static net.minecraft.world.entity.Pose STANDING = new Pose();
    public static net.minecraft.world.entity.Pose SWIMMING = new Pose();
    public static net.minecraft.world.entity.Pose FALL_FLYING = new Pose();
    public static net.minecraft.world.entity.Pose SLEEPING = new Pose();
    public Pose() {}
}
