// Stand-in for Minecraft's AbstractFurnaceBlock (host class; no registry serves Minecraft), written from the mod's callers: a furnace, a block carrying a furnace block entity, which the server level ticks.
package net.minecraft.world.level.block;

public class AbstractFurnaceBlock extends net.minecraft.world.level.block.BaseEntityBlock {
    public AbstractFurnaceBlock() {}
    /** newBlockEntity: a furnace block entity. */
    public net.minecraft.world.level.block.entity.BlockEntity m_142194_(net.minecraft.core.BlockPos a0, net.minecraft.world.level.block.state.BlockState a1) { return new net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity(a0, a1); }
    /** getTicker: on the server, the furnace's serverTick; none on a client. */
    @SuppressWarnings("unchecked")
    public <T extends net.minecraft.world.level.block.entity.BlockEntity> net.minecraft.world.level.block.entity.BlockEntityTicker<T> m_142354_(net.minecraft.world.level.Level a0, net.minecraft.world.level.block.state.BlockState a1, net.minecraft.world.level.block.entity.BlockEntityType<T> a2) {
        if (a0.m_5776_()) return null;
        return (l, p, s, be) -> { if (be instanceof net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity f) net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity.m_155013_(l, p, s, f); };
    }
}
