// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block;

public class SaplingBlock extends net.minecraft.world.level.block.Block {
    public SaplingBlock() {}
    public SaplingBlock(net.minecraft.world.level.block.grower.AbstractTreeGrower a0, net.minecraft.world.level.block.state.BlockBehaviour.Properties a1) {}
    protected boolean m_6266_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.BlockGetter a1, net.minecraft.core.BlockPos a2) { return false; }
}
