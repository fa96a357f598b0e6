// Stand-in for Minecraft's AbstractArrow (host class; no registry serves Minecraft): a shot arrow: it flies (motion, drag 0.99, gravity 0.05 unless turned off), hurts the first body it hits by its speed times its base damage as an arrow (a living body gets one more arrow stuck, unless it pierces), and lodges in the first block it hits.
package net.minecraft.world.entity.projectile;

public class AbstractArrow extends net.minecraft.world.entity.projectile.Projectile {
    public float f_36706_;
    public java.lang.Object f_36705_ = Pickup.DISALLOWED;
    /** In the ground (lodged in a block). */
    public boolean f_36703_;
    private double baseDamage = 2.0;
    private boolean crit;
    private byte pierceLevel;
    private final java.util.Set<Integer> pierced = new java.util.HashSet<>();
    public AbstractArrow() {}
    public AbstractArrow(net.minecraft.world.entity.EntityType a0, net.minecraft.world.level.Level a1) { super(a0, a1); }
    /** Shot by {@code a1}: from its eyes, less 0.1. */
    public AbstractArrow(net.minecraft.world.entity.EntityType a0, net.minecraft.world.entity.LivingEntity a1, net.minecraft.world.level.Level a2) {
        this(a0, a2);
        m_6034_(a1.m_20185_(), a1.m_20188_() - 0.1, a1.m_20189_());
        m_5602_(a1);
        if (a1 instanceof net.minecraft.world.entity.player.Player) f_36705_ = Pickup.ALLOWED;
    }
    /** Also none it has pierced already. */
    protected boolean m_5603_(net.minecraft.world.entity.Entity a0) { return super.m_5603_(a0) && !pierced.contains(a0.m_19879_()); }
    public void m_36762_(boolean a0) { crit = a0; }
    public boolean m_36792_() { return crit; }
    /** A tick: in flight it takes a flight step, then (unless that removed or lodged it) moves by its motion, slowed by drag and pulled by gravity. */
    public void m_8119_() {
        super.m_8119_();
        if (f_36703_) return;
        flightStep();
        if (m_213877_() || f_36703_) return;
        net.minecraft.world.phys.Vec3 v = m_20184_();
        m_6034_(m_20185_() + v.f_82479_, m_20186_() + v.f_82480_, m_20189_() + v.f_82481_);
        v = v.m_82490_(0.99);
        if (!m_20068_()) v = v.m_82492_(0.0, 0.05, 0.0);
        m_20256_(v);
    }
    /**
     * onHitEntity: the body is hurt as by an arrow, by the speed times the base damage (rounded up). A living body hurt gets
     * the post-hurt effects (m_7761_) and, unless the arrow pierces, one more arrow stuck in it, and the arrow is gone; a
     * piercing arrow flies on and does not hit that body again. An arrow that did not hurt bounces back.
     */
    protected void m_5790_(net.minecraft.world.phys.EntityHitResult a0) {
        net.minecraft.world.entity.Entity target = a0.m_82443_();
        int damage = (int) Math.ceil(Math.max(0.0, m_20184_().m_82553_() * baseDamage));
        if (pierceLevel > 0) pierced.add(target.m_19879_());
        net.minecraft.world.entity.Entity owner = m_19749_();
        if (target.m_6469_(m_9236_().m_269111_().m_269418_(this, owner == null ? this : owner), damage)) {
            if (target instanceof net.minecraft.world.entity.LivingEntity living) {
                if (pierceLevel <= 0) living.m_21317_(living.m_21234_() + 1);
                m_7761_(living);
            }
            if (pierceLevel <= 0) m_146870_();
        } else {
            m_20256_(m_20184_().m_82490_(-0.1));
        }
    }
    /** onHitBlock: it stops just short of where it hit and lies in the ground. */
    protected void m_8060_(net.minecraft.world.phys.BlockHitResult a0) {
        net.minecraft.world.phys.Vec3 back = m_20184_().m_82541_().m_82490_(0.05);
        m_146884_(a0.m_82450_().m_82546_(back));
        m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        f_36703_ = true;
        f_36706_ = 7;
        crit = false;
        pierceLevel = 0;
    }
    /** doPostHurtEffects: none for a plain arrow. */
    protected void m_7761_(net.minecraft.world.entity.LivingEntity a0) {}
    protected net.minecraft.world.item.ItemStack m_7941_() { return null; }
    /** tryPickup: where pickup is allowed, its pickup stack (m_7941_) goes into the player's inventory. */
    protected boolean m_142470_(net.minecraft.world.entity.player.Player a0) { return f_36705_ == Pickup.ALLOWED && a0.m_150109_().m_36054_(m_7941_()); }
    /** playerTouch: on the server, lodged in a block, the player who touches it picks it up (m_142470_) and it is gone. */
    public void m_6123_(net.minecraft.world.entity.player.Player a0) {
        if (!m_9236_().m_5776_() && f_36703_ && m_142470_(a0)) m_146870_();
    }
    public void m_36740_(java.lang.Object a0) {}
    public void m_7380_(net.minecraft.nbt.CompoundTag a0) {}
    public void m_7378_(net.minecraft.nbt.CompoundTag a0) {}
    public void m_36781_(double a0) { baseDamage = a0; }
    /** The base damage. */
    public double m_36789_() { return baseDamage; }
    /** How many bodies it flies through. */
    public void m_36767_(byte a0) { pierceLevel = a0; }
    public static enum Pickup {
        DISALLOWED, ALLOWED;
    }
}
