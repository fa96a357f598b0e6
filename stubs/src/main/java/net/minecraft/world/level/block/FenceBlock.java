// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block;

public class FenceBlock extends net.minecraft.world.level.block.Block {
    public static net.minecraft.world.level.block.state.properties.BooleanProperty f_52309_ = null;
    public static net.minecraft.world.level.block.state.properties.BooleanProperty f_52310_ = null;
    public static net.minecraft.world.level.block.state.properties.BooleanProperty f_52311_ = null;
    public static net.minecraft.world.level.block.state.properties.BooleanProperty f_52312_ = null;
    public FenceBlock() {}
    public FenceBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties a0) { super(a0); }
    /** getCollisionShape: 1.5 high, as the host's fence is to a walker (its whole cell: the stand-in keeps no connections). */
    public net.minecraft.world.phys.shapes.VoxelShape m_5939_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.BlockGetter a1, net.minecraft.core.BlockPos a2, net.minecraft.world.phys.shapes.CollisionContext a3) { return SHAPE; }
    private static final net.minecraft.world.phys.shapes.VoxelShape SHAPE = m_49796_(0, 0, 0, 16, 24, 16);
}
