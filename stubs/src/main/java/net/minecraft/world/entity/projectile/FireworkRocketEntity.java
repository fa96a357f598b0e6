// Stand-in for Minecraft's FireworkRocketEntity (host class; no registry serves Minecraft): a rocket fired by an entity is fixed to it;
// for its flight time (10 ticks and up to 11 more, the item's flight adding 10 each) it pushes a gliding one along its look, then it is gone.
package net.minecraft.world.entity.projectile;

public class FireworkRocketEntity extends net.minecraft.world.entity.projectile.Projectile {
    private net.minecraft.world.entity.LivingEntity attached;
    private int life, lifetime;
    public FireworkRocketEntity() {}
    public FireworkRocketEntity(net.minecraft.world.level.Level a0, net.minecraft.world.item.ItemStack a1, net.minecraft.world.entity.LivingEntity a2) {
        super(net.minecraft.world.entity.EntityType.f_20451_, a0);
        m_5602_(a2);
        attached = a2;
        m_6034_(a2.m_20185_(), a2.m_20186_(), a2.m_20189_());
        net.minecraft.nbt.CompoundTag fireworks = a1.m_41783_() == null ? null : a1.m_41783_().m_128469_("Fireworks");
        lifetime = 10 * (1 + (fireworks == null ? 0 : fireworks.m_128445_("Flight"))) + f_19796_.m_188503_(6) + f_19796_.m_188503_(7);
    }
    public void m_8119_() {
        super.m_8119_();
        if (attached != null) {
            if (attached.m_21255_()) {
                net.minecraft.world.phys.Vec3 look = attached.m_20154_(), m = attached.m_20184_();
                attached.m_20256_(m.m_82520_(look.f_82479_ * 0.1 + (look.f_82479_ * 1.5 - m.f_82479_) * 0.5, look.f_82480_ * 0.1 + (look.f_82480_ * 1.5 - m.f_82480_) * 0.5, look.f_82481_ * 0.1 + (look.f_82481_ * 1.5 - m.f_82481_) * 0.5));
            }
            m_6034_(attached.m_20185_(), attached.m_20186_(), attached.m_20189_());
        }
        if (++life > lifetime && !m_9236_().m_5776_()) m_146870_();
    }
}
