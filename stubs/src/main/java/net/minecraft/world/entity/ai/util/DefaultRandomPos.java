// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.util;

public class DefaultRandomPos {
    public DefaultRandomPos() {}
    public static net.minecraft.world.phys.Vec3 m_148403_(net.minecraft.world.entity.monster.Monster a0, int a1, int a2) { return null; }
}
