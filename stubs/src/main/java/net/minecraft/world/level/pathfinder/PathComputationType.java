// Stand-in for Minecraft's PathComputationType (host class; no registry serves Minecraft): the way a path is computed, by land, water or air.
package net.minecraft.world.level.pathfinder;

public enum PathComputationType {
    LAND, WATER, AIR;
}
