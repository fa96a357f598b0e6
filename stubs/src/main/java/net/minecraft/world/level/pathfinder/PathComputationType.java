// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.pathfinder;

public class PathComputationType {
    public static net.minecraft.world.level.pathfinder.PathComputationType LAND = null;
    public PathComputationType() {}
}
