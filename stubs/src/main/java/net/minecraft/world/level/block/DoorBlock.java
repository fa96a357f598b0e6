// Stand-in for Minecraft's DoorBlock (host class; no registry serves Minecraft): a door; its state properties are real, each named after its field.
package net.minecraft.world.level.block;

public class DoorBlock extends net.minecraft.world.level.block.Block {
    /* members written from the mod's callers */
    public DoorBlock() {}
    public DoorBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties a0, net.minecraft.world.level.block.state.properties.BlockSetType a1) {}
    public boolean m_52815_(net.minecraft.world.level.block.state.BlockState a0) { return false; }
    public void m_153165_(net.minecraft.world.entity.monster.Monster a0, net.minecraft.world.level.Level a1, net.minecraft.world.level.block.state.BlockState a2, net.minecraft.core.BlockPos a3, boolean a4) {}
    public net.minecraft.world.level.block.state.properties.BlockSetType m_278711_() { return null; }
    /* end of members written from callers */
    /** getDrops: the lower half's; the upper half drops nothing (the host's door table holds a half=lower condition, which the stand-in's loot tables do not read). */
    public java.util.List<net.minecraft.world.item.ItemStack> m_49635_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.storage.loot.LootParams.Builder a1) {
        return a0.m_61143_(f_52730_) == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER ? java.util.List.of() : super.m_49635_(a0, a1);
    }
    /** updateShape: a half whose other half (above the lower, below the upper) is no longer this door's goes too. */
    public net.minecraft.world.level.block.state.BlockState m_7417_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.core.Direction a1, net.minecraft.world.level.block.state.BlockState a2, net.minecraft.world.level.LevelAccessor a3, net.minecraft.core.BlockPos a4, net.minecraft.core.BlockPos a5) {
        net.minecraft.world.level.block.state.properties.DoubleBlockHalf half = a0.m_61143_(f_52730_);
        if (a1.m_122434_() != net.minecraft.core.Direction.Axis.Y || (half == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER) != (a1 == net.minecraft.core.Direction.UP)) return a0;
        return a2.m_60713_(this) && a2.m_61143_(f_52730_) != half ? a0 : Blocks.f_50016_.m_49966_();
    }
    public static net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.DoubleBlockHalf> f_52730_ = net.minecraft.world.level.block.state.properties.EnumProperty.m_61587_("f_52730_", net.minecraft.world.level.block.state.properties.DoubleBlockHalf.class);
    public static net.minecraft.world.level.block.state.properties.DirectionProperty f_52726_ = new net.minecraft.world.level.block.state.properties.DirectionProperty("f_52726_");
}
