// Stand-in for Minecraft's FenceGateBlock (host class; no registry serves Minecraft): a fence gate; its state properties are real, each named after its field.
package net.minecraft.world.level.block;

public class FenceGateBlock extends net.minecraft.world.level.block.Block {
    /* members written from the mod's callers */
    public FenceGateBlock() {}
    public FenceGateBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties a0, net.minecraft.world.level.block.state.properties.WoodType a1) { super(a0); }
    /* end of members written from callers */
    public static net.minecraft.world.level.block.state.properties.BooleanProperty f_53341_ = net.minecraft.world.level.block.state.properties.BooleanProperty.m_61465_("f_53341_");
    public static net.minecraft.world.level.block.state.properties.DirectionProperty f_54117_ = net.minecraft.world.level.block.HorizontalDirectionalBlock.f_54117_;
}
