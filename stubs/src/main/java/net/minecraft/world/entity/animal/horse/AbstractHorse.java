// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.animal.horse;

public class AbstractHorse extends net.minecraft.world.entity.animal.Animal {
    public AbstractHorse() {}
    /** A horse steps up a whole block. */
    protected AbstractHorse(net.minecraft.world.entity.EntityType a0, net.minecraft.world.level.Level a1) { super(a0, a1); m_274367_(1.0F); }
    public void m_21463_(net.minecraft.world.entity.decoration.LeashFenceKnotEntity a0, boolean a1) {}

    public float m_30663_(float a0) { return 0.0F; }
    public float m_30667_(float a0) { return 0.0F; }
    /** isSaddled. */
    public boolean m_6254_() { return saddled; }
    /** getControllingPassenger: a saddled horse is steered by the player on it. */
    @Override public net.minecraft.world.entity.LivingEntity m_6688_() { return saddled && m_146895_() instanceof net.minecraft.world.entity.player.Player p ? p : super.m_6688_(); }
    /** tickRidden: it turns to its ridden rotation (getRiddenRotation), its body and head with it. */
    @Override protected void m_274498_(net.minecraft.world.entity.player.Player a0, net.minecraft.world.phys.Vec3 a1) {
        super.m_274498_(a0, a1);
        net.minecraft.world.phys.Vec2 r = getRiddenRotation(a0);
        m_146922_(r.f_82471_);
        m_146926_(r.f_82470_);
        f_19859_ = f_20883_ = f_20885_ = m_146908_();
    }
    /** getRiddenRotation (under its Mojang name): the rider's yaw, half her pitch. */
    protected net.minecraft.world.phys.Vec2 getRiddenRotation(net.minecraft.world.entity.LivingEntity a0) { return new net.minecraft.world.phys.Vec2(a0.m_146909_() * 0.5F, a0.m_146908_()); }
    /** getRiddenInput: her strafe at half, her forward, a move back at a quarter. */
    @Override protected net.minecraft.world.phys.Vec3 m_274312_(net.minecraft.world.entity.player.Player a0, net.minecraft.world.phys.Vec3 a1) { return new net.minecraft.world.phys.Vec3(a0.f_20900_ * 0.5F, 0.0, a0.f_20902_ <= 0.0F ? a0.f_20902_ * 0.25F : a0.f_20902_); }
    /** getRiddenSpeed: its movement speed. */
    @Override protected float m_245547_(net.minecraft.world.entity.player.Player a0) { return (float) m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_); }
    /**
     * getDismountLocationForPassenger: beside it, on the side of the rider's main arm (else the other), just clear of
     * both, where the rider's box meets no block; its own place if neither is.
     */
    public net.minecraft.world.phys.Vec3 m_7688_(net.minecraft.world.entity.LivingEntity a0) {
        float arm = a0.m_5737_() == net.minecraft.world.entity.HumanoidArm.RIGHT ? 90.0F : -90.0F;
        for (float side : new float[] {arm, -arm}) {
            double yaw = Math.toRadians(m_146908_() + side), sx = -Math.sin(yaw), sz = Math.cos(yaw);
            double d = (m_20205_() + a0.m_20205_() + 1.0E-5) / 2.0 / Math.max(Math.abs(sx), Math.abs(sz));
            net.minecraft.world.phys.Vec3 at = new net.minecraft.world.phys.Vec3(m_20185_() + sx * d, m_20186_(), m_20189_() + sz * d);
            if (m_9236_().m_45756_(a0, a0.m_20191_().m_82383_(at.m_82546_(a0.m_20182_())))) return at;
        }
        return super.m_7688_(a0);
    }
    /** getOwnerUUID. */
    public java.lang.Object m_30617_() { return owner; }
    /** isTamed. */
    public boolean m_30614_() { return tamed; }
    // Tamed, saddled, and by whom.
    private boolean tamed, saddled;
    private java.util.UUID owner;
    /**
     * A player's right-click (mobInteract): a tamed, saddled grown horse that carries no one seats the player, unless
     * the held item's own use on the horse takes the click; otherwise as an animal.
     */
    public net.minecraft.world.InteractionResult m_6071_(net.minecraft.world.entity.player.Player a0, net.minecraft.world.InteractionHand a1) {
        if (!m_20160_() && !m_6162_() && tamed && saddled) {
            net.minecraft.world.item.ItemStack held = a0.m_21120_(a1);
            net.minecraft.world.InteractionResult used = held.m_41619_() ? null : held.m_41720_().m_6880_(held, a0, this, a1);
            if (used != null && used.m_19077_()) return used;
            if (!m_9236_().m_5776_()) a0.m_20329_(this);
            return net.minecraft.world.InteractionResult.m_19078_(m_9236_().m_5776_());
        }
        return super.m_6071_(a0, a1);
    }
    public boolean m_30622_() { return false; }
    /** getCustomJump: its jump strength. */
    public float m_30626_() { return (float) m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22288_); }
    public void m_247525_() {}
    /** setTamed. */
    public void m_30651_(boolean a0) { tamed = a0; }
    /** equipSaddle (a0: the sound's source, none for a silent one). */
    public void m_5853_(java.lang.Object a0) { saddled = true; }
    public float m_285755_() { return 0.0F; }
    public void m_30655_(boolean a0) {}
    /** setOwnerUUID. */
    public void m_30586_(java.util.UUID a0) { owner = a0; }
}
