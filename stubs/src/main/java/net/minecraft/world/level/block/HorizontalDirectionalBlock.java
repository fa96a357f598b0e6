// Stand-in for Minecraft's HorizontalDirectionalBlock (host class; no registry serves Minecraft): a block facing a horizontal direction; its state properties are real, each named after its field.
package net.minecraft.world.level.block;

/**
 * A block facing a horizontal direction, its facing a real state property and its other members
 * empty or fixed.
 */
public class HorizontalDirectionalBlock extends net.minecraft.world.level.block.Block {
    /* members written from the mod's callers */
    public static java.lang.Object PART = null;
    public HorizontalDirectionalBlock() {}
    public HorizontalDirectionalBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties a0) { super(a0); }
    public boolean isBed(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.BlockGetter a1, net.minecraft.core.BlockPos a2, net.minecraft.world.entity.Entity a3) { return false; }
    public void setBedOccupied(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.Level a1, net.minecraft.core.BlockPos a2, net.minecraft.world.entity.LivingEntity a3, boolean a4) {}
    public void m_6402_(net.minecraft.world.level.Level a0, net.minecraft.core.BlockPos a1, net.minecraft.world.level.block.state.BlockState a2, net.minecraft.world.entity.LivingEntity a3, net.minecraft.world.item.ItemStack a4) {}
    public void m_5707_(net.minecraft.world.level.Level a0, net.minecraft.core.BlockPos a1, net.minecraft.world.level.block.state.BlockState a2, net.minecraft.world.entity.player.Player a3) {}
    public void m_6810_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.Level a1, net.minecraft.core.BlockPos a2, net.minecraft.world.level.block.state.BlockState a3, boolean a4) {}
    /**
     * rotate gives null in this stub, unlike Minecraft, which turns the facing by the rotation.
     */
    public net.minecraft.world.level.block.state.BlockState m_6843_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.block.Rotation a1) { return null; }
    /**
     * mirror gives null here, unlike Minecraft, which turns the facing by the mirror.
     */
    public net.minecraft.world.level.block.state.BlockState m_6943_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.block.Mirror a1) { return null; }
    protected void m_7926_(net.minecraft.world.level.block.state.StateDefinition.Builder<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.state.BlockState> a0) {}
    /* end of members written from callers */
    public static net.minecraft.world.level.block.state.properties.DirectionProperty f_54117_ = new net.minecraft.world.level.block.state.properties.DirectionProperty("f_54117_");
}
