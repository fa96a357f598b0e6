// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block;

public class FenceGateBlock extends net.minecraft.world.level.block.Block {
    public static net.minecraft.world.level.block.state.properties.BooleanProperty f_53341_ = null;
    public static net.minecraft.world.level.block.state.properties.DirectionProperty f_54117_ = null;
    public FenceGateBlock() {}
    public FenceGateBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties a0, net.minecraft.world.level.block.state.properties.WoodType a1) {}
}
