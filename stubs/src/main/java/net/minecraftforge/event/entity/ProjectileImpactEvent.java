// Stand-in for Forge's ProjectileImpactEvent (host class; no registry serves Forge): posted when a projectile is about to hit; cancelled, the hit is not dealt.
package net.minecraftforge.event.entity;

@net.minecraftforge.eventbus.api.Cancelable
public class ProjectileImpactEvent extends net.minecraftforge.eventbus.api.Event {
    private final net.minecraft.world.entity.projectile.Projectile projectile;
    private final net.minecraft.world.phys.HitResult hit;
    public ProjectileImpactEvent() { this(null, null); }
    public ProjectileImpactEvent(net.minecraft.world.entity.projectile.Projectile a0, net.minecraft.world.phys.HitResult a1) { this.projectile = a0; this.hit = a1; }
    public net.minecraft.world.entity.Entity getProjectile() { return projectile; }
    public net.minecraft.world.phys.HitResult getRayTraceResult() { return hit; }
}
