// Stand-in for Minecraft's LightningBolt (host class; no registry serves Minecraft): a strike that, unless it is only for show, sets alight and hurts (5) what stands within 3 blocks of it on its first tick, and is gone two ticks later.
package net.minecraft.world.entity;

public class LightningBolt extends net.minecraft.world.entity.Entity {
    private boolean visualOnly;
    public LightningBolt() {}
    public LightningBolt(net.minecraft.world.entity.EntityType a0, net.minecraft.world.level.Level a1) { super(a0, a1); }
    /** setVisualOnly. */
    public void m_20874_(boolean a0) { visualOnly = a0; }
    public void m_8119_() {
        super.m_8119_();
        net.minecraft.world.level.Level level = m_9236_();
        if (f_19797_ == 1 && !visualOnly && !level.m_5776_())
            for (Entity e : level.m_6249_(this, new net.minecraft.world.phys.AABB(m_20185_() - 3, m_20186_() - 3, m_20189_() - 3, m_20185_() + 3, m_20186_() + 9, m_20189_() + 3), e -> e.m_6084_())) {
                e.m_20254_(8);
                e.m_6469_(new net.minecraft.world.damagesource.DamageSource(new net.minecraft.world.damagesource.DamageType("lightningBolt"), null, null), 5.0F);
            }
        if (f_19797_ >= 3) m_146870_();
    }
}
