// Stand-in for Minecraft's Explosion (host class; no registry serves Minecraft): a blast of a radius at its centre, set off by its source (the exploder,
// e.g. a lit TNT) for the entity that caused it (who lit it); it gathers the blocks in its radius and the entities in its reach, posts Forge's
// Detonate with them, then hurts the entities and breaks the blocks that are left, with their drops.
package net.minecraft.world.level;

public class Explosion {
    private final Level level;
    private final net.minecraft.world.entity.Entity source, causing;
    private final double x, y, z;
    private final float radius;
    private final java.util.List<net.minecraft.core.BlockPos> toBlow = new java.util.ArrayList<>();

    /** A blast of the radius at x, y, z in the level, set off by {@code source} for {@code causing} (either may be null). */
    public Explosion(Level level, net.minecraft.world.entity.Entity source, net.minecraft.world.entity.Entity causing, double x, double y, double z, float radius) {
        this.level = level; this.source = source; this.causing = causing; this.x = x; this.y = y; this.z = z; this.radius = radius;
    }
    /** getIndirectSourceEntity: the entity that caused it (who lit the TNT). */
    public net.minecraft.world.entity.Entity m_252906_() { return causing; }
    /** Forge's getExploder: the entity that exploded. */
    public net.minecraft.world.entity.Entity getExploder() { return source; }
    /** Forge's getPosition: the centre. */
    public net.minecraft.world.phys.Vec3 getPosition() { return new net.minecraft.world.phys.Vec3(x, y, z); }
    /** getDirectSourceEntity: the entity that exploded. */
    public java.lang.Object m_253049_() { return source; }
    /** getDamageSource: the explosion's damage. */
    public net.minecraft.world.damagesource.DamageSource m_46077_() { return level.m_269111_().explosion(source, causing); }
    /** getToBlow: the blocks it breaks. */
    public java.util.List<net.minecraft.core.BlockPos> m_46081_() { return toBlow; }

    /**
     * explode, then finalizeExplosion: the blocks within the radius of the centre (neither air, a fluid nor unbreakable) and the entities
     * within twice the radius are gathered and Forge's Detonate posted with them; each entity left is hurt, the more the nearer
     * (7 times the diameter times (f² + f) / 2, plus 1, for f = 1 - its distance / the diameter), then each block left drops its loot
     * (canDropFromExplosion) and goes (onBlockExploded).
     */
    public void m_46061_() {
        int r = (int) Math.ceil(radius);
        net.minecraft.core.BlockPos c = net.minecraft.core.BlockPos.m_274561_(x, y, z);
        for (net.minecraft.core.BlockPos p : net.minecraft.core.BlockPos.m_121940_(c.m_7918_(-r, -r, -r), c.m_7918_(r, r, r))) {
            net.minecraft.world.level.block.state.BlockState st = level.m_8055_(p);
            if (p.m_252807_().m_82531_(x, y, z) <= radius * radius && !st.m_60795_() && st.m_60819_().m_76178_() && st.m_60800_(level, p) >= 0) toBlow.add(p.m_7949_());
        }
        double d = radius * 2.0;
        java.util.List<net.minecraft.world.entity.Entity> entities = level.m_6249_(source, new net.minecraft.world.phys.AABB(x - d, y - d, z - d, x + d, y + d, z + d), e -> e.m_20238_(getPosition()) <= d * d);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.ExplosionEvent.Detonate(level, this, entities));
        for (net.minecraft.world.entity.Entity e : entities) {
            double f = 1.0 - Math.sqrt(e.m_20238_(getPosition())) / d;
            e.m_6469_(m_46077_(), (float) (int) ((f * f + f) / 2.0 * 7.0 * d + 1.0));
        }
        for (net.minecraft.core.BlockPos p : toBlow) {
            net.minecraft.world.level.block.state.BlockState st = level.m_8055_(p);
            if (st.m_60795_()) continue;
            if (st.m_60734_().canDropFromExplosion(st, level, p, this)) net.minecraft.world.level.block.Block.dropResources(st, level, p);
            st.m_60734_().onBlockExploded(st, level, p, this);
        }
    }
}
