// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.pathfinder;

public enum BlockPathTypes {
    WALKABLE, WALKABLE_DOOR, DOOR_OPEN, DOOR_WOOD_CLOSED, WATER, BLOCKED, FENCE, OPEN;
}
