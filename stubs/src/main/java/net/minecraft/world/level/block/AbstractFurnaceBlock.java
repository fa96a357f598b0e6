// Stand-in for Minecraft's AbstractFurnaceBlock (host class; no registry serves Minecraft), written from the mod's callers: a furnace, a block carrying a furnace block entity.
package net.minecraft.world.level.block;

public class AbstractFurnaceBlock extends net.minecraft.world.level.block.BaseEntityBlock {
    public AbstractFurnaceBlock() {}
    /** newBlockEntity: a furnace block entity. */
    public net.minecraft.world.level.block.entity.BlockEntity m_142194_(net.minecraft.core.BlockPos a0, net.minecraft.world.level.block.state.BlockState a1) { return new net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity(a0, a1); }
}
