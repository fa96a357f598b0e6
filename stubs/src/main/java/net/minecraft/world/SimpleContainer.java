// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world;

public class SimpleContainer implements net.minecraft.world.Container {
    public SimpleContainer() {}
    public SimpleContainer(int a0) {}
    public void m_6836_(int a0, net.minecraft.world.item.ItemStack a1) {}
    public void m_6211_() {}
    public boolean m_7983_() { return false; }
    public net.minecraft.world.item.ItemStack m_8020_(int a0) { return null; }
    public int m_6643_() { return 0; }
    public void m_6596_() {}
    public net.minecraft.world.item.ItemStack m_8016_(int a0) { return null; }
    public net.minecraft.world.item.ItemStack m_19173_(java.lang.Object a0) { return null; }
    public net.minecraft.world.item.ItemStack m_7407_(int a0, int a1) { return null; }
    public net.minecraft.nbt.Tag m_7927_() { return null; }
    public void m_7797_(net.minecraft.nbt.ListTag a0) {}
    public boolean m_19183_(net.minecraft.world.item.ItemStack a0) { return false; }
    public void m_19164_(java.util.function.Consumer a0) {}
    public boolean m_7013_(int a0, net.minecraft.world.item.ItemStack a1) { return false; }
    public int m_6893_() { return 0; }
    public void setChanged() {}
    public boolean canPlaceItem(int a0, net.minecraft.world.item.ItemStack a1) { return false; }
    public int getContainerSize() { return 0; }
    public net.minecraft.world.item.ItemStack getItem(int a0) { return null; }
    public net.minecraft.world.item.ItemStack removeItemNoUpdate(int a0) { return null; }
    public void setItem(int a0, net.minecraft.world.item.ItemStack a1) {}
}
