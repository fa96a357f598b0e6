// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block;

public class ButtonBlock extends net.minecraft.world.level.block.Block {
    public ButtonBlock() {}
    public ButtonBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties a0, net.minecraft.world.level.block.state.properties.BlockSetType a1, int a2, boolean a3) { super(a0); }
}
