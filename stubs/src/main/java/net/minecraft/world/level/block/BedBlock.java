// Stand-in for Minecraft's BedBlock (host class; no registry serves Minecraft): a bed; its state properties are real: its part is the host's bed part property, the others are named after their fields.
package net.minecraft.world.level.block;

public class BedBlock extends net.minecraft.world.level.block.Block {
    /* members written from the mod's callers */
    public BedBlock() {}
    /* end of members written from callers */
    /** The bed's properties: its facing, its part and whether it is occupied (not, at first). */
    protected void m_7926_(net.minecraft.world.level.block.state.StateDefinition.Builder<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.state.BlockState> a0) { a0.m_61104_(f_54117_, f_49440_, f_49441_); }
    public static net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.BedPart> f_49440_ = net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61391_; // its part: the host's bed part property
    public static net.minecraft.world.level.block.state.properties.DirectionProperty f_54117_ = net.minecraft.world.level.block.HorizontalDirectionalBlock.f_54117_;
    public static net.minecraft.world.level.block.state.properties.BooleanProperty f_49441_ = net.minecraft.world.level.block.state.properties.BooleanProperty.m_61465_("f_49441_");
}
