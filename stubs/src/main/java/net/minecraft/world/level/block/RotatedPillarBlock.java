// Stand-in for Minecraft's RotatedPillarBlock (host class; no registry serves Minecraft): a pillar along an axis; its state properties are real, each named after its field.
package net.minecraft.world.level.block;

public class RotatedPillarBlock extends net.minecraft.world.level.block.Block {
    /* members written from the mod's callers */
    public RotatedPillarBlock() {}
    public RotatedPillarBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties a0) { super(a0); }
    /* end of members written from callers */
    public static net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction.Axis> f_55923_ = net.minecraft.world.level.block.state.properties.EnumProperty.m_61587_("f_55923_", net.minecraft.core.Direction.Axis.class);
}
