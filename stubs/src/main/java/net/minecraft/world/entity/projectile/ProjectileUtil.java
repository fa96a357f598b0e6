// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.projectile;

public class ProjectileUtil {
    public ProjectileUtil() {}
    /**
     * getEntityHitResult from an entity's look: of the entities in its level in the box a3 (not a0) that a4 takes, the
     * nearest within the squared distance a5 whose box (grown by its pick radius) the segment a1 to a2 passes through (or holds a1),
     * passing one of its own root vehicle (m_20365_); null when none.
     */
    public static net.minecraft.world.phys.EntityHitResult m_37287_(java.lang.Object a0, net.minecraft.world.phys.Vec3 a1, net.minecraft.world.phys.Vec3 a2, net.minecraft.world.phys.AABB a3, java.util.function.Predicate<net.minecraft.world.entity.Entity> a4, double a5) {
        net.minecraft.world.entity.Entity from = (net.minecraft.world.entity.Entity) a0, hit = null;
        net.minecraft.world.phys.Vec3 at = null;
        double best = a5;
        for (net.minecraft.world.entity.Entity e : from.m_9236_().m_6249_(from, a3, a4)) {
            if (e.m_20365_(from)) continue;
            net.minecraft.world.phys.AABB box = e.m_20191_().m_82400_(e.m_6143_());
            java.util.Optional<net.minecraft.world.phys.Vec3> p = box.m_82390_(a1) ? java.util.Optional.of(a1) : box.m_82371_(a1, a2);
            if (p.isEmpty() || a1.m_82557_(p.get()) >= best) continue;
            hit = e;
            at = p.get();
            best = a1.m_82557_(at);
        }
        return hit == null ? null : new net.minecraft.world.phys.EntityHitResult(hit, at);
    }
    /** getEntityHitResult: of the entities in the box a4 (not a1) that a5 takes, the nearest whose box (grown by 0.3) the segment a2 to a3 passes through; null when none. */
    public static net.minecraft.world.phys.EntityHitResult m_37304_(net.minecraft.world.level.Level a0, net.minecraft.world.entity.Entity a1, net.minecraft.world.phys.Vec3 a2, net.minecraft.world.phys.Vec3 a3, net.minecraft.world.phys.AABB a4, java.util.function.Predicate<net.minecraft.world.entity.Entity> a5) {
        net.minecraft.world.entity.Entity hit = null;
        net.minecraft.world.phys.Vec3 at = null;
        for (net.minecraft.world.entity.Entity e : a0.m_6249_(a1, a4, a5)) {
            java.util.Optional<net.minecraft.world.phys.Vec3> p = e.m_20191_().m_82400_(0.3).m_82371_(a2, a3);
            if (p.isPresent() && (at == null || a2.m_82557_(p.get()) < a2.m_82557_(at))) { hit = e; at = p.get(); }
        }
        return hit == null ? null : new net.minecraft.world.phys.EntityHitResult(hit, at);
    }
}
