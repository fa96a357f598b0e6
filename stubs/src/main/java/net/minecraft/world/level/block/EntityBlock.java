// Stand-in for Minecraft's EntityBlock (host interface; no registry serves Minecraft): a block that carries a block entity.
package net.minecraft.world.level.block;

public interface EntityBlock {
    /** newBlockEntity: the block entity the block carries at that position. */
    net.minecraft.world.level.block.entity.BlockEntity m_142194_(net.minecraft.core.BlockPos a0, net.minecraft.world.level.block.state.BlockState a1);
    /** getTicker: none unless the block gives one. */
    default <T extends net.minecraft.world.level.block.entity.BlockEntity> net.minecraft.world.level.block.entity.BlockEntityTicker<T> m_142354_(net.minecraft.world.level.Level a0, net.minecraft.world.level.block.state.BlockState a1, net.minecraft.world.level.block.entity.BlockEntityType<T> a2) { return null; }
}
