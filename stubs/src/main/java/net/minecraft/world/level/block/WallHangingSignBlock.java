// Stand-in for Minecraft's WallHangingSignBlock (host class; no registry serves Minecraft), written from the mod's callers: a hanging sign on a wall, an entity block (its hanging sign block entity) whose bracket comes out of the wall it hangs on and which goes with that wall, as a wall sign does.
package net.minecraft.world.level.block;

public class WallHangingSignBlock extends net.minecraft.world.level.block.WallSignBlock {
    public WallHangingSignBlock() {}
    public WallHangingSignBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties a0, net.minecraft.world.level.block.state.properties.WoodType a1) { super(a0, a1); }
    public net.minecraft.world.level.block.entity.BlockEntity m_142194_(net.minecraft.core.BlockPos a0, net.minecraft.world.level.block.state.BlockState a1) { return new net.minecraft.world.level.block.entity.HangingSignBlockEntity(a0, a1); }
}
