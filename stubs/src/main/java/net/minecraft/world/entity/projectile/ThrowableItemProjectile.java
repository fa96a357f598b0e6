// Stand-in for Minecraft's ThrowableItemProjectile (host class; no registry serves Minecraft): a thrown thing showing an item; it flies (motion, drag 0.99, its gravity unless turned off) and what it hits is dealt by its own onHit.
package net.minecraft.world.entity.projectile;

public class ThrowableItemProjectile extends net.minecraft.world.entity.projectile.Projectile {
    private net.minecraft.world.item.ItemStack item;
    public ThrowableItemProjectile() {}
    public ThrowableItemProjectile(net.minecraft.world.entity.EntityType a0, net.minecraft.world.level.Level a1) { super(a0, a1); }
    /** Thrown by {@code a1}: from its eyes, less 0.1. */
    public ThrowableItemProjectile(net.minecraft.world.entity.EntityType a0, net.minecraft.world.entity.LivingEntity a1, net.minecraft.world.level.Level a2) {
        this(a0, a1.m_20185_(), a1.m_20188_() - 0.1, a1.m_20189_(), a2);
        m_5602_(a1);
    }
    public ThrowableItemProjectile(net.minecraft.world.entity.EntityType a0, double a1, double a2, double a3, net.minecraft.world.level.Level a4) { this(a0, a4); m_6034_(a1, a2, a3); }
    /** The item it shows: the one set, else one of its default item. */
    public net.minecraft.world.item.ItemStack m_7846_() { return item != null ? item : new net.minecraft.world.item.ItemStack(m_7881_()); }
    protected net.minecraft.world.item.Item m_7881_() { return null; }
    /** Its gravity. */
    protected float m_7139_() { return 0.03F; }
    public void m_37446_(net.minecraft.world.item.ItemStack a0) { item = a0; }
    public net.minecraft.world.damagesource.DamageSources m_269291_() { return m_9236_().m_269111_(); }
    public void m_7380_(net.minecraft.nbt.CompoundTag a0) {}
    public void m_7378_(net.minecraft.nbt.CompoundTag a0) {}
    /** A tick: a flight step, then (unless that removed it) it moves by its motion, slowed by drag and pulled by its gravity. */
    public void m_8119_() {
        super.m_8119_();
        flightStep();
        if (m_213877_()) return;
        net.minecraft.world.phys.Vec3 v = m_20184_();
        m_6034_(m_20185_() + v.f_82479_, m_20186_() + v.f_82480_, m_20189_() + v.f_82481_);
        v = v.m_82490_(0.99);
        if (!m_20068_()) v = v.m_82492_(0.0, m_7139_(), 0.0);
        m_20256_(v);
    }
}
