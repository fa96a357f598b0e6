// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.projectile;

public class ProjectileUtil {
    public ProjectileUtil() {}
    public static net.minecraft.world.phys.EntityHitResult m_37287_(java.lang.Object a0, net.minecraft.world.phys.Vec3 a1, net.minecraft.world.phys.Vec3 a2, net.minecraft.world.phys.AABB a3, java.util.function.Predicate<net.minecraft.world.entity.Entity> a4, double a5) { return null; }
    public static net.minecraft.world.phys.EntityHitResult m_37304_(net.minecraft.world.level.Level a0, net.minecraft.world.entity.Entity a1, net.minecraft.world.phys.Vec3 a2, net.minecraft.world.phys.Vec3 a3, net.minecraft.world.phys.AABB a4, java.util.function.Predicate<net.minecraft.world.entity.Entity> a5) { return null; }
}
