// Stand-in for Minecraft's world border (host class; no registry serves Minecraft): what ServerLevel.getWorldBorder() returns; no border limits anything here.
package net.minecraft.world.level.border;

public class WorldBorder {
    public WorldBorder() {}
    public boolean isWithinBounds(double a0, double a1) { return true; }
}
