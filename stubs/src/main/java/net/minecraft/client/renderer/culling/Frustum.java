// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer.culling;

public class Frustum {
    public Frustum() {}
    public boolean m_113029_(net.minecraft.world.phys.AABB a0) { return false; }
}
