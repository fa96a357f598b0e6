// Stand-in for Minecraft's Projectile (host class; no registry serves Minecraft): an entity shot by an owner; a shot sets its motion, and its flight step finds what it hits on the way (Forge's ProjectileImpactEvent is posted first; a cancelled impact is not dealt).
package net.minecraft.world.entity.projectile;

public class Projectile extends net.minecraft.world.entity.Entity {
    private net.minecraft.world.entity.Entity owner;
    private boolean noGravity;
    public Projectile() {}
    protected Projectile(net.minecraft.world.entity.EntityType a0, net.minecraft.world.level.Level a1) { super(a0, a1); }
    /** The owner (the shooter or thrower). */
    public net.minecraft.world.entity.Entity m_19749_() { return owner; }
    public void m_5602_(net.minecraft.world.entity.Entity a0) { owner = a0; }
    public void m_20242_(boolean a0) { noGravity = a0; }
    public boolean m_20068_() { return noGravity; }
    public void m_146884_(net.minecraft.world.phys.Vec3 a0) { m_6034_(a0.f_82479_, a0.f_82480_, a0.f_82481_); }
    /** Shoots along (x, y, z) at that speed, spread a little by the inaccuracy; the rotation follows the motion. */
    public void m_6686_(double a0, double a1, double a2, float a3, float a4) {
        double spread = 0.0075 * a4;
        net.minecraft.world.phys.Vec3 v = new net.minecraft.world.phys.Vec3(a0, a1, a2).m_82541_()
                .m_82520_(spread * (f_19796_.m_188500_() * 2 - 1), spread * (f_19796_.m_188500_() * 2 - 1), spread * (f_19796_.m_188500_() * 2 - 1))
                .m_82490_(a3);
        m_20256_(v);
        m_146922_((float) Math.toDegrees(Math.atan2(-v.f_82479_, v.f_82481_)));
        m_146926_((float) Math.toDegrees(-Math.atan2(v.f_82480_, Math.sqrt(v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_))));
    }
    /** Whether it may hit that entity: a living-on, pickable one other than its owner. */
    protected boolean m_5603_(net.minecraft.world.entity.Entity a0) { return a0 != owner && a0.m_6084_() && a0.m_6087_(); }
    protected void m_5790_(net.minecraft.world.phys.EntityHitResult a0) {}
    protected void m_8060_(net.minecraft.world.phys.BlockHitResult a0) {}
    /** onHit: to the entity or the block it hit. */
    protected void m_6532_(net.minecraft.world.phys.HitResult a0) {
        if (a0 instanceof net.minecraft.world.phys.EntityHitResult e) m_5790_(e);
        else if (a0 instanceof net.minecraft.world.phys.BlockHitResult b && b.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK) m_8060_(b);
    }
    /**
     * One step of flight over this tick's motion: the first block on the way (the level's clip), or an entity it may hit
     * nearer than that (its box grown by 0.3), is hit unless Forge's ProjectileImpactEvent for it is cancelled.
     * Returns whether anything was on the way.
     */
    protected boolean flightStep() {
        net.minecraft.world.phys.Vec3 from = m_20182_(), to = from.m_82549_(m_20184_());
        net.minecraft.world.phys.HitResult hit = m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(from, to,
                net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this));
        if (hit.m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS) to = hit.m_82450_();
        double best = Double.MAX_VALUE;
        net.minecraft.world.phys.AABB path = new net.minecraft.world.phys.AABB(from, to).m_82400_(1.0);
        for (net.minecraft.world.entity.Entity e : m_9236_().m_6249_(this, path, this::m_5603_)) {
            java.util.Optional<net.minecraft.world.phys.Vec3> at = e.m_20191_().m_82400_(0.3).m_82371_(from, to);
            if (at.isPresent() && from.m_82557_(at.get()) < best) {
                best = from.m_82557_(at.get());
                hit = new net.minecraft.world.phys.EntityHitResult(e, at.get());
            }
        }
        boolean struck = hit.m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS;
        if (struck && !net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.ProjectileImpactEvent(this, hit))) m_6532_(hit);
        return struck;
    }
}
