// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block.entity;

public class BlockEntity {
    public net.minecraft.core.BlockPos f_58858_;
    public net.minecraft.world.level.Level f_58857_;
    public static java.lang.Object PIECES = null;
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
    public boolean imprison(net.minecraft.world.entity.monster.Monster a0) { return false; }
    public boolean imprison(net.minecraftforge.common.util.FakePlayer a0) { return false; }
    public net.minecraft.core.BlockPos m_58899_() { return null; }
    public void insert(net.minecraft.world.entity.monster.Monster a0) {}
    public net.minecraft.world.phys.AABB getRenderBoundingBox() { return null; }
    public boolean imprison(net.minecraft.world.entity.monster.Monster a0, net.minecraft.world.entity.player.Player a1) { return false; }
    public boolean imprison(net.minecraft.world.entity.LivingEntity a0, net.minecraft.world.entity.monster.Monster a1) { return false; }
    public boolean imprison(net.minecraft.world.entity.monster.Monster a0, net.minecraft.world.entity.monster.Monster a1) { return false; }
    public void onLoad() {}
    public void onChunkUnloaded() {}
    public void m_7651_() {}
    public boolean m_58901_() { return false; }
    public net.minecraft.world.phys.Vec3 freeSpotNearby(net.minecraft.world.entity.monster.Monster a0) { return null; }
    public void onDataPacket(net.minecraft.network.Connection a0, net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket a1) {}
    public void invalidateCaps() {}
    public net.minecraft.world.phys.Vec3 triangleSpread(net.minecraft.world.phys.Vec3 a0, float a1, java.lang.Object a2) { return null; }
    public boolean hitsHolderSide(net.minecraft.server.level.ServerLevel a0, net.minecraft.world.entity.monster.Monster a1, java.util.UUID a2) { return false; }
    public double distanceToSqr(net.minecraft.world.entity.monster.Monster a0) { return 0.0; }
    public boolean isEnemy(net.minecraft.server.level.ServerLevel a0, net.minecraft.world.entity.monster.Monster a1) { return false; }
    public boolean isEnemy(net.minecraft.server.level.ServerLevel a0, java.lang.Object a1) { return false; }
    public net.minecraftforge.client.model.data.ModelData getModelData() { return null; }
    public void requestModelDataUpdate() {}
    public boolean seat(net.minecraft.world.entity.monster.Monster a0) { return false; }
    public <T> net.minecraftforge.common.util.LazyOptional<T> getCapability(net.minecraftforge.common.capabilities.Capability<T> a0, net.minecraft.core.Direction a1) { return null; }
    public void startVolley(net.minecraft.server.level.ServerLevel a0, net.minecraft.core.BlockPos a1, net.minecraft.world.level.block.state.BlockState a2, net.minecraft.world.entity.Mob a3, net.minecraft.world.entity.LivingEntity a4, java.lang.Object a5) {}
    public boolean hasGunner(net.minecraft.client.multiplayer.ClientLevel a0) { return false; }
}
