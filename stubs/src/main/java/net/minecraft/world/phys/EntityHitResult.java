// Stand-in for Minecraft's EntityHitResult (host class; no registry serves Minecraft): an entity hit: the entity and the point.
package net.minecraft.world.phys;

public class EntityHitResult extends net.minecraft.world.phys.HitResult {
    private final net.minecraft.world.entity.Entity entity;
    public EntityHitResult() { this(null, null); }
    public EntityHitResult(net.minecraft.world.entity.Entity a0) { this(a0, a0.m_20182_()); }
    public EntityHitResult(net.minecraft.world.entity.Entity a0, net.minecraft.world.phys.Vec3 a1) { super(a1); this.entity = a0; }
    public net.minecraft.world.phys.HitResult.Type m_6662_() { return Type.ENTITY; }
    public net.minecraft.world.entity.Entity m_82443_() { return entity; }
}
