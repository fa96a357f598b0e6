// Stand-in for Minecraft's ChestBlock (host class; no registry serves Minecraft): a chest, a block carrying a chest block entity; its state properties are real, each named after its field.
package net.minecraft.world.level.block;

public class ChestBlock extends net.minecraft.world.level.block.BaseEntityBlock {
    /* members written from the mod's callers */
    public ChestBlock() {}
    public ChestBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties a0, java.util.function.Supplier a1) { super(a0); }
    public static java.lang.Object m_51584_(net.minecraft.world.level.block.state.BlockState a0) { return null; }
    /**
     * getContainer: the chest's own block entity; a half of a double chest, beside the other half (on its right hand for
     * the left half) facing the same way, gives both as one, the right half's slots first.
     */
    public static net.minecraft.world.Container m_51511_(net.minecraft.world.level.block.ChestBlock a0, net.minecraft.world.level.block.state.BlockState a1, net.minecraft.world.level.Level a2, net.minecraft.core.BlockPos a3, boolean a4) {
        if (!(a2.m_7702_(a3) instanceof net.minecraft.world.Container c)) return null;
        net.minecraft.world.level.block.state.properties.ChestType type = a1.m_61143_(f_51479_);
        if (type == null || type == net.minecraft.world.level.block.state.properties.ChestType.SINGLE) return c;
        net.minecraft.core.Direction facing = a1.m_61143_(f_51478_), right = facing.m_122427_();
        net.minecraft.core.BlockPos at = a3.m_121945_(type == net.minecraft.world.level.block.state.properties.ChestType.LEFT ? right : right.m_122424_());
        net.minecraft.world.level.block.state.BlockState other = a2.m_8055_(at);
        if (other.m_60734_() != a0 || other.m_61143_(f_51479_) == type || other.m_61143_(f_51478_) != facing || !(a2.m_7702_(at) instanceof net.minecraft.world.Container o)) return c;
        return type == net.minecraft.world.level.block.state.properties.ChestType.RIGHT ? new net.minecraft.world.CompoundContainer(c, o) : new net.minecraft.world.CompoundContainer(o, c);
    }
    /** newBlockEntity: a chest block entity. */
    public net.minecraft.world.level.block.entity.BlockEntity m_142194_(net.minecraft.core.BlockPos a0, net.minecraft.world.level.block.state.BlockState a1) { return new net.minecraft.world.level.block.entity.ChestBlockEntity(a0, a1); }
    /** getStateForPlacement: a single chest facing the placer. */
    public net.minecraft.world.level.block.state.BlockState m_5573_(net.minecraft.world.item.context.BlockPlaceContext a0) { return m_49966_().m_61124_(f_51478_, a0.m_8125_() == null ? net.minecraft.core.Direction.NORTH : a0.m_8125_().m_122424_()); }
    /** The chest's properties: facing and type. */
    protected void m_7926_(net.minecraft.world.level.block.state.StateDefinition.Builder<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.state.BlockState> a0) { a0.m_61104_(f_51478_, f_51479_); }
    /** use: on the server the chest's menu opens for the player and the click is consumed. */
    public net.minecraft.world.InteractionResult m_6227_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.Level a1, net.minecraft.core.BlockPos a2, net.minecraft.world.entity.player.Player a3, net.minecraft.world.InteractionHand a4, net.minecraft.world.phys.BlockHitResult a5) {
        if (a1.m_5776_()) return net.minecraft.world.InteractionResult.SUCCESS;
        net.minecraft.world.MenuProvider provider = m_7246_(a0, a1, a2);
        if (provider != null) a3.m_5893_(provider);
        return net.minecraft.world.InteractionResult.CONSUME;
    }
    /** getMenuProvider: the chest's block entity (a single chest). */
    public net.minecraft.world.MenuProvider m_7246_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.Level a1, net.minecraft.core.BlockPos a2) { return a1.m_7702_(a2) instanceof net.minecraft.world.MenuProvider p ? p : null; }
    /* end of members written from callers */
    public static net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.ChestType> f_51479_ = net.minecraft.world.level.block.state.properties.EnumProperty.m_61587_("f_51479_", net.minecraft.world.level.block.state.properties.ChestType.class);
    public static net.minecraft.world.level.block.state.properties.DirectionProperty f_51478_ = new net.minecraft.world.level.block.state.properties.DirectionProperty("f_51478_");
}
