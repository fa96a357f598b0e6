// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.phys;

public class EntityHitResult extends net.minecraft.world.phys.HitResult {
    public EntityHitResult() {}
    public net.minecraft.world.entity.Entity m_82443_() { return null; }
    public net.minecraft.world.phys.Vec3 m_82450_() { return null; }
}
