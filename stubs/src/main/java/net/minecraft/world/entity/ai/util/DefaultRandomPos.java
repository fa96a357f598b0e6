// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.util;

public class DefaultRandomPos {
    public DefaultRandomPos() {}
    /** getPos: a random spot within a1 blocks across and a2 up or down of the mob, not inside a block, or null after ten tries. */
    public static net.minecraft.world.phys.Vec3 m_148403_(net.minecraft.world.entity.monster.Monster a0, int a1, int a2) { return LandRandomPos.pick(a0, a1, a2, null, false); }
}
