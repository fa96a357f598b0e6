// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses; slots read and written through the subclass's item list.
package net.minecraft.world.level.block.entity;

public class RandomizableContainerBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity implements net.minecraft.world.Container, net.minecraft.world.MenuProvider {
    public RandomizableContainerBlockEntity() {}
    public RandomizableContainerBlockEntity(net.minecraft.world.level.block.entity.BlockEntityType a0, net.minecraft.core.BlockPos a1, net.minecraft.world.level.block.state.BlockState a2) { super(a0, a1, a2); }
    protected net.minecraft.network.chat.Component m_6820_() { return null; }
    protected net.minecraft.world.inventory.AbstractContainerMenu m_6555_(int a0, net.minecraft.world.entity.player.Inventory a1) { return null; }
    /** createMenu: the container's own menu (m_6555_; no lock or loot table here). */
    public net.minecraft.world.inventory.AbstractContainerMenu m_7208_(int a0, net.minecraft.world.entity.player.Inventory a1, net.minecraft.world.entity.player.Player a2) { return m_6555_(a0, a1); }
    /** stillValid: the block entity is still in its place and the player within eight blocks of its middle. */
    public boolean m_6542_(net.minecraft.world.entity.player.Player a0) {
        net.minecraft.core.BlockPos p = m_58899_();
        return m_58904_() != null && m_58904_().m_7702_(p) == this && a0.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5) <= 64.0;
    }
    /** getDisplayName: the container's default name. */
    public net.minecraft.network.chat.Component m_5446_() { return m_6820_(); }
    public int m_6643_() { return 0; }
    public void m_142466_(net.minecraft.nbt.CompoundTag a0) {}
    protected void m_183515_(net.minecraft.nbt.CompoundTag a0) {}
    public void m_6596_() {}
    public boolean m_59631_(net.minecraft.nbt.CompoundTag a0) { return false; }
    public boolean m_59634_(net.minecraft.nbt.CompoundTag a0) { return false; }
    public net.minecraft.core.BlockPos m_58899_() { return super.m_58899_(); }
    public net.minecraft.world.level.Level m_58904_() { return super.m_58904_(); }
    public net.minecraft.world.item.ItemStack m_8020_(int a0) { return m_7086_().get(a0); }
    public void m_6836_(int a0, net.minecraft.world.item.ItemStack a1) { m_7086_().set(a0, a1); m_6596_(); }
    /** removeItemNoUpdate: the slot's stack, the slot left empty. */
    public net.minecraft.world.item.ItemStack m_8016_(int a0) { net.minecraft.world.item.ItemStack s = m_8020_(a0); m_7086_().set(a0, net.minecraft.world.item.ItemStack.f_41583_); return s; }
    public net.minecraft.world.item.ItemStack m_7407_(int a0, int a1) { net.minecraft.world.item.ItemStack s = m_8020_(a0); return s.m_41619_() ? net.minecraft.world.item.ItemStack.f_41583_ : s.m_41620_(a1); }
    public net.minecraft.world.phys.AABB getRenderBoundingBox() { return null; }
    public net.minecraft.nbt.CompoundTag m_5995_() { return null; }
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> m_58483_() { return null; }
    public net.minecraft.world.level.block.state.BlockState m_58900_() { return super.m_58900_(); }
    public void onDataPacket(net.minecraft.network.Connection a0, net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket a1) {}
    public void handleUpdateTag(net.minecraft.nbt.CompoundTag a0) {}
    public void m_59626_(net.minecraft.resources.ResourceLocation a0, long a1) {}
    protected net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> m_7086_() { return null; }
    protected void m_6520_(net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> a0) {}
}
