// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block;

public class SandBlock extends net.minecraft.world.level.block.FallingBlock {
    public SandBlock() {}
    public SandBlock(int a0, net.minecraft.world.level.block.state.BlockBehaviour.Properties a1) { super(a1); }
}
