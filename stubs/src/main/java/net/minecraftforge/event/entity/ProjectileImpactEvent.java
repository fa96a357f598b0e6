// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity;

public class ProjectileImpactEvent extends net.minecraftforge.eventbus.api.Event {
    public ProjectileImpactEvent() {}
    public net.minecraft.world.entity.Entity getProjectile() { return null; }
    public net.minecraft.world.phys.HitResult getRayTraceResult() { return null; }
    public void setCanceled(boolean a0) {}
}
