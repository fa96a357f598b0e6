// Stand-in for Minecraft's CropBlock (host class; no registry serves Minecraft), written from the mod's callers: a crop, a bush that stands on farmland only, that ages by its age property (the host's: age 0 to 7).
package net.minecraft.world.level.block;

public class CropBlock extends net.minecraft.world.level.block.BushBlock {
    public static net.minecraft.world.level.block.state.properties.IntegerProperty f_52244_ = net.minecraft.world.level.block.state.properties.IntegerProperty.m_61631_("age", 0, 7);
    public CropBlock() {}
    public CropBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties a0) { super(a0); }
    /** mayPlaceOn: farmland only. */
    protected boolean m_6266_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.BlockGetter a1, net.minecraft.core.BlockPos a2) { return a0.m_60713_(Blocks.f_50093_); }
    /** isMaxAge */
    public boolean m_52307_(net.minecraft.world.level.block.state.BlockState a0) { return m_52305_(a0) >= m_7419_(); }
    /** isRandomlyTicking: while it can still grow. */
    public boolean m_6724_(net.minecraft.world.level.block.state.BlockState a0) { return !m_52307_(a0); }
    /** isValidBonemealTarget: while it can still grow. */
    public boolean m_7370_(net.minecraft.server.level.ServerLevel a0, net.minecraft.core.BlockPos a1, net.minecraft.world.level.block.state.BlockState a2, boolean a3) { return !m_52307_(a2); }
    /** performBonemeal: the crop ages by its bone meal step, up to its last age. */
    public void m_214148_(net.minecraft.server.level.ServerLevel a0, java.lang.Object a1, net.minecraft.core.BlockPos a2, net.minecraft.world.level.block.state.BlockState a3) { a0.m_7731_(a2, m_52289_(Math.min(m_7419_(), m_52305_(a3) + m_7125_(a0))), 2); }
    /** getAgeProperty */
    public net.minecraft.world.level.block.state.properties.IntegerProperty m_7959_() { return f_52244_; }
    /** getBonemealAgeIncrease: 2 to 5. */
    protected int m_7125_(net.minecraft.world.level.Level a0) { return 2 + a0.f_46441_.m_188503_(4); }
    /** getMaxAge */
    public int m_7419_() { return 7; }
    protected net.minecraft.world.level.ItemLike m_6404_() { return null; }
    public void m_213898_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.server.level.ServerLevel a1, net.minecraft.core.BlockPos a2, net.minecraft.util.RandomSource a3) {}
    /** getAge */
    public int m_52305_(net.minecraft.world.level.block.state.BlockState a0) { return a0.m_61143_(m_7959_()); }
    /**
     * getGrowthSpeed: 1, plus for each farmland block of the 3x3 below 1 (3 when moist), a quarter of that off the
     * centre; halved when the same crop stands beside it along both rows, or at a corner.
     */
    public static float m_52272_(net.minecraft.world.level.block.CropBlock a0, net.minecraft.server.level.ServerLevel a1, net.minecraft.core.BlockPos a2) {
        float speed = 1.0F;
        for (int i = -1; i <= 1; i++)
            for (int j = -1; j <= 1; j++) {
                net.minecraft.world.level.block.state.BlockState soil = a1.m_8055_(a2.m_7918_(i, -1, j));
                float f = !soil.m_61138_(FarmBlock.f_53243_) ? 0.0F : soil.m_61143_(FarmBlock.f_53243_) > 0 ? 3.0F : 1.0F;
                speed += i != 0 || j != 0 ? f / 4.0F : f;
            }
        boolean alongX = a1.m_8055_(a2.m_7918_(-1, 0, 0)).m_60713_(a0) || a1.m_8055_(a2.m_7918_(1, 0, 0)).m_60713_(a0);
        boolean alongZ = a1.m_8055_(a2.m_7918_(0, 0, -1)).m_60713_(a0) || a1.m_8055_(a2.m_7918_(0, 0, 1)).m_60713_(a0);
        boolean diagonal = a1.m_8055_(a2.m_7918_(-1, 0, -1)).m_60713_(a0) || a1.m_8055_(a2.m_7918_(1, 0, -1)).m_60713_(a0)
                || a1.m_8055_(a2.m_7918_(1, 0, 1)).m_60713_(a0) || a1.m_8055_(a2.m_7918_(-1, 0, 1)).m_60713_(a0);
        return alongX && alongZ || diagonal ? speed / 2.0F : speed;
    }
    /** getStateForAge */
    public net.minecraft.world.level.block.state.BlockState m_52289_(int a0) { return m_49966_().m_61124_(m_7959_(), a0); }
    /** createBlockStateDefinition: its age. */
    protected void m_7926_(net.minecraft.world.level.block.state.StateDefinition.Builder<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.state.BlockState> a0) { a0.m_61104_(f_52244_); }
}
