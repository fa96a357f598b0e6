// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block;

public class WallBlock extends net.minecraft.world.level.block.Block {
    public WallBlock() {}
    public WallBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties a0) { super(a0); }
}
