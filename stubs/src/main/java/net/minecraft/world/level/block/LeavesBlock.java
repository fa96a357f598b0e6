// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block;

public class LeavesBlock extends net.minecraft.world.level.block.Block {
    public static net.minecraft.world.level.block.state.properties.BooleanProperty f_54419_ = null;
    public static net.minecraft.world.level.block.state.properties.IntegerProperty f_54418_ = null;
    public LeavesBlock() {}
    public LeavesBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties a0) {}
}
