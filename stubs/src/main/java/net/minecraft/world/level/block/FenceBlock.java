// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block;

public class FenceBlock extends net.minecraft.world.level.block.Block {
    public static net.minecraft.world.level.block.state.properties.BooleanProperty f_52309_ = null;
    public static net.minecraft.world.level.block.state.properties.BooleanProperty f_52310_ = null;
    public static net.minecraft.world.level.block.state.properties.BooleanProperty f_52311_ = null;
    public static net.minecraft.world.level.block.state.properties.BooleanProperty f_52312_ = null;
    public FenceBlock() {}
    public FenceBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties a0) { super(a0); }
}
