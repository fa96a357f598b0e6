// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.dimension;

public class DimensionType {
    public DimensionType() {}
    public boolean f_223549_() { return false; }
    public boolean f_63856_() { return false; }
}
