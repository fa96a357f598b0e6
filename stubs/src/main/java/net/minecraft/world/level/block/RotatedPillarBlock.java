// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block;

public class RotatedPillarBlock extends net.minecraft.world.level.block.Block {
    public static net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction.Axis> f_55923_ = null;
    public RotatedPillarBlock() {}
    public RotatedPillarBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties a0) {}
}
