// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block;

public class FarmBlock extends net.minecraft.world.level.block.Block {
    public static net.minecraft.world.level.block.state.properties.IntegerProperty f_53243_ = net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61423_; // moisture
    public FarmBlock() {}
}
