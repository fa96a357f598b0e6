// Stand-in for Minecraft's FallingBlockEntity (host class; no registry serves Minecraft), written from the mod's callers: a block that has left its place, falls by its own
// tick and lands as the block again (or drops as its item where it can't).
package net.minecraft.world.entity.item;

public class FallingBlockEntity extends net.minecraft.world.entity.Entity {
    /** dropItem: whether it drops as its item where it can't land as the block. */
    public boolean f_31943_ = true;
    private net.minecraft.world.level.block.state.BlockState blockState = net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
    // The ticks it has fallen.
    private int time;
    public FallingBlockEntity() {}

    private FallingBlockEntity(net.minecraft.world.level.Level level, double x, double y, double z, net.minecraft.world.level.block.state.BlockState state) {
        super(net.minecraft.world.entity.EntityType.f_20450_, level);
        blockState = state;
        m_6034_(x, y, z);
    }

    // The hurt per block fallen and the most it hurts (none while it hurts no entities).
    private float fallDamagePerDistance;
    private int fallDamageMax;

    /** setHurtsEntities: on landing it hurts by that much per block fallen, at most the cap. */
    public void m_149656_(float a0, int a1) { fallDamagePerDistance = a0; fallDamageMax = a1; }

    /** causeFallDamage: landed, it hurts each living entity in its box by the fall distance times its amount, at most its cap, with the falling-block damage. */
    @Override
    public boolean m_142535_(float a0, float a1, net.minecraft.world.damagesource.DamageSource a2) {
        int damage = Math.min((int) Math.floor(a0 * fallDamagePerDistance), fallDamageMax);
        if (damage <= 0) return false;
        for (net.minecraft.world.entity.LivingEntity e : m_9236_().m_6443_(net.minecraft.world.entity.LivingEntity.class, m_20191_(), net.minecraft.world.entity.LivingEntity::m_6084_))
            e.m_6469_(m_9236_().m_269111_().fallingBlock(this), damage);
        return false;
    }

    /** fall: the block at the position becomes a falling block there (its place turns to air), added to the level. */
    public static net.minecraft.world.entity.item.FallingBlockEntity m_201971_(net.minecraft.world.level.Level a0, net.minecraft.core.BlockPos a1, net.minecraft.world.level.block.state.BlockState a2) {
        FallingBlockEntity e = new FallingBlockEntity(a0, a1.m_123341_() + 0.5, a1.m_123342_(), a1.m_123343_() + 0.5, a2);
        a0.m_7731_(a1, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
        a0.m_7967_(e);
        return e;
    }

    /** getBlockState: the block it carries. */
    public net.minecraft.world.level.block.state.BlockState m_31980_() { return blockState; }

    /** Its size: a little under a block. */
    @Override
    public net.minecraft.world.entity.EntityDimensions m_6972_(net.minecraft.world.entity.Pose a0) { return net.minecraft.world.entity.EntityDimensions.m_20395_(0.98F, 0.98F); }

    /**
     * tick: gravity pulls its motion down by 0.04, it moves as far as the blocks let it (m_6478_: an axis it hits stops),
     * and its motion keeps 98% each tick. Landed, it takes its place as the block where that block gives way and it can
     * stand, with no free space below; else it drops as its item. Still falling after 100 ticks out of the build height,
     * or after 600 ticks, it drops as its item.
     */
    @Override
    public void m_8119_() {
        if (blockState.m_60795_()) {
            m_146870_();
            return;
        }
        super.m_8119_();
        time++;
        if (!(m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) return;
        m_20256_(m_20184_().m_82520_(0.0, -0.04, 0.0));
        m_6478_(net.minecraft.world.entity.MoverType.SELF, m_20184_());
        net.minecraft.core.BlockPos pos = m_20183_();
        if (!m_20096_()) {
            if (time > 100 && (pos.m_123342_() <= level.m_141937_() || pos.m_123342_() > level.m_151558_()) || time > 600) dropAndGo(level);
        } else {
            net.minecraft.world.phys.Vec3 motion = m_20184_();
            m_20334_(motion.f_82479_ * 0.7, motion.f_82480_ * -0.5, motion.f_82481_ * 0.7);
            boolean stands = level.m_8055_(pos).m_247087_() && !level.m_8055_(pos.m_7495_()).m_247087_()
                    && blockState.m_60734_().m_7898_(blockState, level, pos);
            if (stands && level.m_7731_(pos, blockState, 3)) m_146870_();
            else dropAndGo(level);
        }
        m_20256_(m_20184_().m_82490_(0.98));
    }

    // It goes, dropping as its item if it does so.
    private void dropAndGo(net.minecraft.server.level.ServerLevel level) {
        m_146870_();
        net.minecraft.world.item.ItemStack item = new net.minecraft.world.item.ItemStack(blockState.m_60734_());
        if (!f_31943_ || item.m_41619_()) return;
        net.minecraft.world.entity.item.ItemEntity drop = new net.minecraft.world.entity.item.ItemEntity(level, m_20185_(), m_20186_(), m_20189_(), item);
        drop.m_32060_();
        level.m_7967_(drop);
    }
}
