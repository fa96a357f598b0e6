// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block;

public class CropBlock extends net.minecraft.world.level.block.Block {
    public static net.minecraft.world.level.block.state.properties.IntegerProperty f_52244_ = null;
    public CropBlock() {}
    public CropBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties a0) {}
    public boolean m_52307_(net.minecraft.world.level.block.state.BlockState a0) { return false; }
    public boolean m_7370_(net.minecraft.server.level.ServerLevel a0, net.minecraft.core.BlockPos a1, net.minecraft.world.level.block.state.BlockState a2, boolean a3) { return false; }
    public void m_214148_(net.minecraft.server.level.ServerLevel a0, java.lang.Object a1, net.minecraft.core.BlockPos a2, net.minecraft.world.level.block.state.BlockState a3) {}
    public net.minecraft.world.level.block.state.properties.IntegerProperty m_7959_() { return null; }
    public int m_7419_() { return 0; }
    protected net.minecraft.world.level.ItemLike m_6404_() { return null; }
    protected int m_7125_(net.minecraft.world.level.Level a0) { return 0; }
    public net.minecraft.world.phys.shapes.VoxelShape m_5940_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.BlockGetter a1, net.minecraft.core.BlockPos a2, net.minecraft.world.phys.shapes.CollisionContext a3) { return null; }
    public void m_213898_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.server.level.ServerLevel a1, net.minecraft.core.BlockPos a2, net.minecraft.util.RandomSource a3) {}
    public net.minecraft.world.InteractionResult m_6227_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.Level a1, net.minecraft.core.BlockPos a2, net.minecraft.world.entity.player.Player a3, net.minecraft.world.InteractionHand a4, net.minecraft.world.phys.BlockHitResult a5) { return null; }
    public int m_52305_(net.minecraft.world.level.block.state.BlockState a0) { return 0; }
    public static float m_52272_(net.minecraft.world.level.block.CropBlock a0, net.minecraft.server.level.ServerLevel a1, net.minecraft.core.BlockPos a2) { return 0.0F; }
    public net.minecraft.world.level.block.state.BlockState m_52289_(int a0) { return null; }
    protected void m_7926_(net.minecraft.world.level.block.state.StateDefinition.Builder<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.state.BlockState> a0) {}
}
