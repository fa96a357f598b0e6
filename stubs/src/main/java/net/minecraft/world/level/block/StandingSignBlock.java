// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block;

public class StandingSignBlock extends net.minecraft.world.level.block.Block {
    public StandingSignBlock() {}
    public StandingSignBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties a0, net.minecraft.world.level.block.state.properties.WoodType a1) { super(a0); }
    public net.minecraft.world.level.block.entity.BlockEntity m_142194_(net.minecraft.core.BlockPos a0, net.minecraft.world.level.block.state.BlockState a1) { return null; }
}
