// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block;

public class StairBlock extends net.minecraft.world.level.block.Block {
    public static net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.Half> f_56842_ = null;
    public static net.minecraft.world.level.block.state.properties.DirectionProperty f_56841_ = null;
    public StairBlock() {}
    public StairBlock(java.util.function.Supplier a0, net.minecraft.world.level.block.state.BlockBehaviour.Properties a1) {}
}
