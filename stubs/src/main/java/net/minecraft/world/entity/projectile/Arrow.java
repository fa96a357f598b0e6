// Stand-in for Minecraft's Arrow (host class; no registry serves Minecraft): the plain arrow, an AbstractArrow of the host's arrow kind.
package net.minecraft.world.entity.projectile;

public class Arrow extends net.minecraft.world.entity.projectile.AbstractArrow {
    public Arrow(net.minecraft.world.entity.EntityType<? extends Arrow> a0, net.minecraft.world.level.Level a1) { super(a0, a1); }
    public Arrow(net.minecraft.world.level.Level a0, double a1, double a2, double a3) { this(net.minecraft.world.entity.EntityType.f_20548_, a0); m_6034_(a1, a2, a3); }
    public Arrow(net.minecraft.world.level.Level a0, net.minecraft.world.entity.LivingEntity a1) { super(net.minecraft.world.entity.EntityType.f_20548_, a1, a0); }
}
