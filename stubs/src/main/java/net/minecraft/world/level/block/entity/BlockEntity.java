// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block.entity;

public class BlockEntity {
    public net.minecraft.core.BlockPos f_58858_;
    public net.minecraft.world.level.Level f_58857_;
    public BlockEntity() {}
    public BlockEntity(net.minecraft.world.level.block.entity.BlockEntityType a0, net.minecraft.core.BlockPos a1, net.minecraft.world.level.block.state.BlockState a2) {}
    public void m_6596_() {}
    public void setChanged() {}
    public net.minecraft.core.BlockPos getBlockPos() { return null; }
    protected void m_183515_(net.minecraft.nbt.CompoundTag a0) {}
    public void m_142466_(net.minecraft.nbt.CompoundTag a0) {}
    public net.minecraft.nbt.CompoundTag m_5995_() { return null; }
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> m_58483_() { return null; }
    public net.minecraft.world.level.block.state.BlockState m_58900_() { return null; }
    public net.minecraft.world.level.Level m_58904_() { return null; }
    public net.minecraft.core.BlockPos m_58899_() { return null; }
    public net.minecraft.world.phys.AABB getRenderBoundingBox() { return null; }
    public void onLoad() {}
    public void onChunkUnloaded() {}
    public void m_7651_() {}
    public boolean m_58901_() { return false; }
    public void onDataPacket(net.minecraft.network.Connection a0, net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket a1) {}
    public void invalidateCaps() {}
    public net.minecraftforge.client.model.data.ModelData getModelData() { return null; }
    public void requestModelDataUpdate() {}
    public <T> net.minecraftforge.common.util.LazyOptional<T> getCapability(net.minecraftforge.common.capabilities.Capability<T> a0, net.minecraft.core.Direction a1) { return null; }
}
