// Stand-in for Minecraft's PrimedTnt (host class; no registry serves Minecraft): a lit TNT; it falls by its own tick and, after its fuse of
// 80 ticks, explodes with a radius of 4 for the one who lit it.
package net.minecraft.world.entity.item;

public class PrimedTnt extends net.minecraft.world.entity.Entity {
    private final net.minecraft.world.entity.LivingEntity owner;
    private int fuse = 80;

    /** A TNT at x, y, z lit by {@code owner} (may be null). */
    public PrimedTnt(net.minecraft.world.level.Level level, double x, double y, double z, net.minecraft.world.entity.LivingEntity owner) {
        super(net.minecraft.world.entity.EntityType.f_20515_, level);
        m_6034_(x, y, z);
        this.owner = owner;
    }

    /** Its size: a little under a block. */
    @Override
    public net.minecraft.world.entity.EntityDimensions m_6972_(net.minecraft.world.entity.Pose a0) { return net.minecraft.world.entity.EntityDimensions.m_20395_(0.98F, 0.98F); }

    /** tick: gravity pulls its motion down by 0.04, it moves as far as the blocks let it, its motion keeps 98% (on the ground 70% across and half, turned, up); its fuse out, it goes and explodes. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        m_20256_(m_20184_().m_82520_(0.0, -0.04, 0.0));
        m_6478_(net.minecraft.world.entity.MoverType.SELF, m_20184_());
        m_20256_(m_20184_().m_82490_(0.98));
        if (m_20096_()) m_20256_(m_20184_().m_82542_(0.7, -0.5, 0.7));
        if (--fuse > 0) return;
        m_146870_();
        if (!m_9236_().m_5776_()) new net.minecraft.world.level.Explosion(m_9236_(), this, owner, m_20185_(), m_20186_() + 0.0625, m_20189_(), 4.0F).m_46061_();
    }
}
