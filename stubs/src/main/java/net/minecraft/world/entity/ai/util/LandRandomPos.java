// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.util;

public class LandRandomPos {
    public LandRandomPos() {}
    public static net.minecraft.world.phys.Vec3 m_148488_(java.lang.Object a0, int a1, int a2) { return null; }
    public static net.minecraft.world.phys.Vec3 m_148492_(net.minecraft.world.entity.PathfinderMob a0, int a1, int a2, net.minecraft.world.phys.Vec3 a3) { return null; }
}
