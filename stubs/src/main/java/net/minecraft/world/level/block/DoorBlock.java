// Stand-in for Minecraft's DoorBlock (host class; no registry serves Minecraft): a door of a set type; its state properties are real: its half is the host's double-block half, its open the host's open, its facing named after its field.
package net.minecraft.world.level.block;

public class DoorBlock extends net.minecraft.world.level.block.Block {
    /* members written from the mod's callers */
    public DoorBlock() {}
    public DoorBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties a0, net.minecraft.world.level.block.state.properties.BlockSetType a1) { super(a0); type = a1; }
    /** isOpen: the state's open. */
    public boolean m_52815_(net.minecraft.world.level.block.state.BlockState a0) { return a0.m_61143_(OPEN); }
    /** setOpen: a state of this door that is not yet so is set open or shut (its other half follows, by its shape update). */
    public void m_153165_(net.minecraft.world.entity.Entity a0, net.minecraft.world.level.Level a1, net.minecraft.world.level.block.state.BlockState a2, net.minecraft.core.BlockPos a3, boolean a4) {
        if (a2.m_60713_(this) && m_52815_(a2) != a4) a1.m_7731_(a3, a2.m_61124_(OPEN, a4), 10);
    }
    /** The door's set type. */
    public net.minecraft.world.level.block.state.properties.BlockSetType m_278711_() { return type; }
    /* end of members written from callers */
    private net.minecraft.world.level.block.state.properties.BlockSetType type;
    private static final net.minecraft.world.level.block.state.properties.BooleanProperty OPEN = net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61446_;
    /** The door's properties: its half (lower, at first) and open (not, at first). */
    protected void m_7926_(net.minecraft.world.level.block.state.StateDefinition.Builder<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.state.BlockState> a0) { a0.m_61104_(f_52730_, OPEN); }
    /** A use opens or shuts a door whose set type opens by hand. */
    public net.minecraft.world.InteractionResult m_6227_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.Level a1, net.minecraft.core.BlockPos a2, net.minecraft.world.entity.player.Player a3, net.minecraft.world.InteractionHand a4, net.minecraft.world.phys.BlockHitResult a5) {
        if (!type.f_278463_()) return net.minecraft.world.InteractionResult.PASS;
        m_153165_(a3, a1, a0, a2, !m_52815_(a0));
        return net.minecraft.world.InteractionResult.m_19078_(a1.m_5776_());
    }
    /** getStateForPlacement: the lower half, where the block above gives way to it. */
    public net.minecraft.world.level.block.state.BlockState m_5573_(net.minecraft.world.item.context.BlockPlaceContext a0) {
        return a0.m_43725_().m_8055_(a0.m_8083_().m_7494_()).m_60629_(a0) ? m_49966_() : null;
    }
    /** setPlacedBy: the upper half goes above the placed lower one. */
    public void m_6402_(net.minecraft.world.level.Level a0, net.minecraft.core.BlockPos a1, net.minecraft.world.level.block.state.BlockState a2, net.minecraft.world.entity.LivingEntity a3, net.minecraft.world.item.ItemStack a4) {
        a0.m_7731_(a1.m_7494_(), a2.m_61124_(f_52730_, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER), 3);
    }
    /** getDrops: the lower half's; the upper half drops nothing (the host's door table holds a half=lower condition, which the stand-in's loot tables do not read). */
    public java.util.List<net.minecraft.world.item.ItemStack> m_49635_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.storage.loot.LootParams.Builder a1) {
        return a0.m_61143_(f_52730_) == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER ? java.util.List.of() : super.m_49635_(a0, a1);
    }
    /** updateShape: a half whose other half (above the lower, below the upper) is no longer this door's goes too; else it takes the other's open. */
    public net.minecraft.world.level.block.state.BlockState m_7417_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.core.Direction a1, net.minecraft.world.level.block.state.BlockState a2, net.minecraft.world.level.LevelAccessor a3, net.minecraft.core.BlockPos a4, net.minecraft.core.BlockPos a5) {
        net.minecraft.world.level.block.state.properties.DoubleBlockHalf half = a0.m_61143_(f_52730_);
        if (a1.m_122434_() != net.minecraft.core.Direction.Axis.Y || (half == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER) != (a1 == net.minecraft.core.Direction.UP)) return a0;
        if (!a2.m_60713_(this) || a2.m_61143_(f_52730_) == half) return Blocks.f_50016_.m_49966_();
        return m_52815_(a0) == m_52815_(a2) ? a0 : a0.m_61124_(OPEN, m_52815_(a2));
    }
    public static net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.DoubleBlockHalf> f_52730_ = net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61401_; // its half: the host's double-block half
    public static net.minecraft.world.level.block.state.properties.DirectionProperty f_52726_ = new net.minecraft.world.level.block.state.properties.DirectionProperty("f_52726_");
}
