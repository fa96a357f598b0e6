// Stand-in for Minecraft's StairBlock (host class; no registry serves Minecraft): a stair; its state properties are real, each named after its field.
package net.minecraft.world.level.block;

public class StairBlock extends net.minecraft.world.level.block.Block {
    /* members written from the mod's callers */
    public StairBlock() {}
    public StairBlock(java.util.function.Supplier a0, net.minecraft.world.level.block.state.BlockBehaviour.Properties a1) {}
    /* end of members written from callers */
    public static net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.Half> f_56842_ = net.minecraft.world.level.block.state.properties.EnumProperty.m_61587_("f_56842_", net.minecraft.world.level.block.state.properties.Half.class);
    public static net.minecraft.world.level.block.state.properties.DirectionProperty f_56841_ = new net.minecraft.world.level.block.state.properties.DirectionProperty("f_56841_");
}
