// Stand-in for Minecraft's SlabBlock (host class; no registry serves Minecraft): a slab; its state properties are real, each named after its field.
package net.minecraft.world.level.block;

public class SlabBlock extends net.minecraft.world.level.block.Block {
    /* members written from the mod's callers */
    public SlabBlock() {}
    /** A slab of the settings, a bottom slab by default. */
    public SlabBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties a0) { super(a0); m_49959_(m_49966_().m_61124_(f_56353_, net.minecraft.world.level.block.state.properties.SlabType.BOTTOM)); }
    /* end of members written from callers */
    public static net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.SlabType> f_56353_ = net.minecraft.world.level.block.state.properties.EnumProperty.m_61587_("f_56353_", net.minecraft.world.level.block.state.properties.SlabType.class);
    /** The slab's property: its type. */
    protected void m_7926_(net.minecraft.world.level.block.state.StateDefinition.Builder<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.state.BlockState> a0) { a0.m_61104_(f_56353_); }
    /** getStateForPlacement: a double slab where a slab of this kind is; else a bottom slab, or a top one against a block's underside or the upper half of its side. */
    public net.minecraft.world.level.block.state.BlockState m_5573_(net.minecraft.world.item.context.BlockPlaceContext a0) {
        net.minecraft.core.BlockPos pos = a0.m_8083_();
        net.minecraft.world.level.block.state.BlockState there = a0.m_43725_().m_8055_(pos);
        if (there.m_60713_(this)) return there.m_61124_(f_56353_, net.minecraft.world.level.block.state.properties.SlabType.DOUBLE);
        net.minecraft.core.Direction face = a0.m_43719_();
        boolean top = face == net.minecraft.core.Direction.DOWN || face != net.minecraft.core.Direction.UP && a0.m_43720_().f_82480_ - pos.m_123342_() > 0.5;
        return m_49966_().m_61124_(f_56353_, top ? net.minecraft.world.level.block.state.properties.SlabType.TOP : net.minecraft.world.level.block.state.properties.SlabType.BOTTOM);
    }
    /** canBeReplaced: by a slab of this kind placed on its open face (a bottom slab's top, a top slab's underside). */
    public boolean m_6864_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.item.context.BlockPlaceContext a1) {
        net.minecraft.world.level.block.state.properties.SlabType type = a0.m_61143_(f_56353_);
        return a1.m_43722_().m_41720_() instanceof net.minecraft.world.item.BlockItem item && item.m_40614_() == this
                && type != net.minecraft.world.level.block.state.properties.SlabType.DOUBLE
                && a1.m_43719_() == (type == net.minecraft.world.level.block.state.properties.SlabType.TOP ? net.minecraft.core.Direction.DOWN : net.minecraft.core.Direction.UP);
    }
    /** getDrops: a double slab drops two (the host's slab table sets a count of 2 for a double slab, a condition the stand-in's loot tables do not read). */
    public java.util.List<net.minecraft.world.item.ItemStack> m_49635_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.storage.loot.LootParams.Builder a1) {
        java.util.List<net.minecraft.world.item.ItemStack> drops = super.m_49635_(a0, a1);
        if (a0.m_61143_(f_56353_) == net.minecraft.world.level.block.state.properties.SlabType.DOUBLE) for (net.minecraft.world.item.ItemStack s : drops) s.m_41764_(2);
        return drops;
    }
}
