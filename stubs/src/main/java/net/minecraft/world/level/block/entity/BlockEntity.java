// Stand-in for Minecraft's BlockEntity (host class; no registry serves Minecraft): the data of a placed entity block, with its position, state and level.
package net.minecraft.world.level.block.entity;

/**
 * Holds a placed block entity's kind, position, level and state, with most host hooks left as
 * empty bodies or null returns.
 */
public class BlockEntity {
    public net.minecraft.core.BlockPos f_58858_;
    public net.minecraft.world.level.Level f_58857_;
    public BlockEntity() {}
    public BlockEntity(net.minecraft.world.level.block.entity.BlockEntityType a0, net.minecraft.core.BlockPos a1, net.minecraft.world.level.block.state.BlockState a2) { type = a0; f_58858_ = a1 == null ? null : a1.m_7949_(); state = a2; }
    /** getType: the kind it was made as. */
    public net.minecraft.world.level.block.entity.BlockEntityType<?> m_58903_() { return type; }
    /**
     * setChanged does nothing in this stub, unlike Minecraft, which marks the chunk as needing a
     * save.
     */
    public void m_6596_() {}
    public void setChanged() {}
    public net.minecraft.core.BlockPos getBlockPos() { return f_58858_; }
    protected void m_183515_(net.minecraft.nbt.CompoundTag a0) {}
    public void m_142466_(net.minecraft.nbt.CompoundTag a0) {}
    /**
     * getUpdateTag gives null here, while Minecraft gives an empty tag.
     */
    public net.minecraft.nbt.CompoundTag m_5995_() { return null; }
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> m_58483_() { return null; }
    public net.minecraft.world.level.block.state.BlockState m_58900_() { return state; }
    public net.minecraft.world.level.Level m_58904_() { return f_58857_; }
    public net.minecraft.core.BlockPos m_58899_() { return f_58858_; }
    public net.minecraft.world.phys.AABB getRenderBoundingBox() { return null; }
    public void onLoad() {}
    public void onChunkUnloaded() {}
    public void m_7651_() { removed = true; }
    public boolean m_58901_() { return removed; }
    public void onDataPacket(net.minecraft.network.Connection a0, net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket a1) {}
    public void invalidateCaps() {}
    public net.minecraftforge.client.model.data.ModelData getModelData() { return null; }
    public void requestModelDataUpdate() {}
    public <T> net.minecraftforge.common.util.LazyOptional<T> getCapability(net.minecraftforge.common.capabilities.Capability<T> a0, net.minecraft.core.Direction a1) { return null; }

    private net.minecraft.world.level.block.entity.BlockEntityType<?> type;
    private net.minecraft.world.level.block.state.BlockState state;
    private boolean removed;

    /** The level keeps the state current when the same block is set again at the position. */
    public void setBlockStateStandIn(net.minecraft.world.level.block.state.BlockState a0) { state = a0; }
}
