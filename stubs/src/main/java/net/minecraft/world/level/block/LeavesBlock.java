// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: leaves, with their distance from a log and whether they are persistent; leaves that are neither near a log nor persistent decay; a player places them persistent.
package net.minecraft.world.level.block;

public class LeavesBlock extends net.minecraft.world.level.block.Block {
    /** Whether the leaves stay whatever their distance (placed by hand). */
    public static net.minecraft.world.level.block.state.properties.BooleanProperty f_54419_ = net.minecraft.world.level.block.state.properties.BooleanProperty.m_61465_("f_54419_");
    /** The steps to the nearest log, 1 to 7 (7: none within reach). */
    public static net.minecraft.world.level.block.state.properties.IntegerProperty f_54418_ = net.minecraft.world.level.block.state.properties.IntegerProperty.m_61631_("f_54418_", 1, 7);
    public LeavesBlock() { m_49959_(m_49966_().m_61124_(f_54418_, 7)); }
    public LeavesBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties a0) { super(a0); m_49959_(m_49966_().m_61124_(f_54418_, 7)); }

    protected void m_7926_(net.minecraft.world.level.block.state.StateDefinition.Builder<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.state.BlockState> a0) { a0.m_61104_(f_54418_, f_54419_); }

    /** getStateForPlacement: leaves a player places are persistent, with their distance worked out from the neighbours. */
    public net.minecraft.world.level.block.state.BlockState m_5573_(net.minecraft.world.item.context.BlockPlaceContext a0) {
        return m_49966_().m_61124_(f_54419_, true).m_61124_(f_54418_, distance(a0.m_43725_(), a0.m_8083_()));
    }

    /** isRandomlyTicking: leaves that decay, at distance 7 and not persistent. */
    public boolean m_6724_(net.minecraft.world.level.block.state.BlockState a0) { return Integer.valueOf(7).equals(a0.m_61143_(f_54418_)) && !Boolean.TRUE.equals(a0.m_61143_(f_54419_)); }

    /** randomTick: leaves that decay go. */
    public void m_213898_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.server.level.ServerLevel a1, net.minecraft.core.BlockPos a2, net.minecraft.util.RandomSource a3) {
        if (m_6724_(a0)) a1.m_7471_(a2, false);
    }

    /** tick (scheduled): the distance is worked out again from the neighbours. */
    public void m_213897_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.server.level.ServerLevel a1, net.minecraft.core.BlockPos a2, net.minecraft.util.RandomSource a3) {
        a1.m_7731_(a2, a0.m_61124_(f_54418_, distance(a1, a2)), 3);
    }

    /** 1 beside a log, else one more than the nearest neighbouring leaves' distance, at most 7. */
    public static int distance(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        int d = 7;
        for (net.minecraft.core.Direction dir : net.minecraft.core.Direction.values()) {
            net.minecraft.world.level.block.state.BlockState n = level.m_8055_(pos.m_121945_(dir));
            if (n.m_204336_(net.minecraft.tags.BlockTags.f_13106_)) return 1;
            if (n.m_60734_() instanceof LeavesBlock && n.m_61143_(f_54418_) != null) d = Math.min(d, n.m_61143_(f_54418_) + 1);
        }
        return d;
    }
}
