// Stand-in for Minecraft's AbstractTreeGrower (host class; no registry serves Minecraft): names the configured tree a sapling grows into, and grows it.
package net.minecraft.world.level.block.grower;

public class AbstractTreeGrower {
    public AbstractTreeGrower() {}
    protected net.minecraft.resources.ResourceKey m_213888_(net.minecraft.util.RandomSource a0, boolean a1) { return null; }

    /** growTree: the sapling gives way to the configured feature its key names (no flowers near); where it does not fit, the sapling stays. */
    public boolean m_213817_(net.minecraft.server.level.ServerLevel a0, net.minecraft.world.level.chunk.ChunkGenerator a1, net.minecraft.core.BlockPos a2, net.minecraft.world.level.block.state.BlockState a3, net.minecraft.util.RandomSource a4) {
        net.minecraft.resources.ResourceKey key = m_213888_(a4, false);
        com.google.gson.JsonObject feature = key == null ? null : net.minecraft.world.level.levelgen.feature.TreeFeature.configured(key.m_135782_());
        if (feature == null) return false;
        a0.m_7731_(a2, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 4);
        if (net.minecraft.world.level.levelgen.feature.TreeFeature.place(a0, a4, a2, feature)) return true;
        a0.m_7731_(a2, a3, 4);
        return false;
    }
}
