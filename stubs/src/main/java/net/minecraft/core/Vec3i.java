// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.core;

public class Vec3i {
    public Vec3i() {}
    public Vec3i(int a0, int a1, int a2) {}
    public int m_123341_() { return 0; }
    public int m_123343_() { return 0; }
    public int m_123342_() { return 0; }
}
