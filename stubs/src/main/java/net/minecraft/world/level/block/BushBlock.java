// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block;

public class BushBlock extends net.minecraft.world.level.block.Block {
    public BushBlock() {}
    public BushBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties a0) {}
    public boolean m_7898_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.LevelReader a1, net.minecraft.core.BlockPos a2) { return false; }
}
