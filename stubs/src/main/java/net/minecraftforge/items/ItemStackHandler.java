// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.items;

public class ItemStackHandler {
    public ItemStackHandler() {}
    public ItemStackHandler(int a0) {}
    public boolean isItemValid(int a0, net.minecraft.world.item.ItemStack a1) { return false; }
    public int getSlotLimit(int a0) { return 0; }
    protected void onContentsChanged(int a0) {}
    public net.minecraft.world.item.ItemStack extractItem(int a0, int a1, boolean a2) { return null; }
    public void m_6596_() {}
    public net.minecraft.world.item.ItemStack getStackInSlot(int a0) { return null; }
    public net.minecraft.world.item.ItemStack insertItem(int a0, net.minecraft.world.item.ItemStack a1, boolean a2) { return null; }
    public net.minecraft.nbt.Tag serializeNBT() { return null; }
    public void deserializeNBT(net.minecraft.nbt.CompoundTag a0) {}
}
