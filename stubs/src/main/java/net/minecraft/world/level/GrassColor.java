// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level;

public class GrassColor {
    public GrassColor() {}
    public static int m_46415_(double a0, double a1) { return 0; }
}
