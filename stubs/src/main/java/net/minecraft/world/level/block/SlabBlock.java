// Stand-in for Minecraft's SlabBlock (host class; no registry serves Minecraft): a slab; its state properties are real, each named after its field.
package net.minecraft.world.level.block;

public class SlabBlock extends net.minecraft.world.level.block.Block {
    /* members written from the mod's callers */
    public SlabBlock() {}
    public SlabBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties a0) {}
    /* end of members written from callers */
    public static net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.SlabType> f_56353_ = net.minecraft.world.level.block.state.properties.EnumProperty.m_61587_("f_56353_", net.minecraft.world.level.block.state.properties.SlabType.class);
}
