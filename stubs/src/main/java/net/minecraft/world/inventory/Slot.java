// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.inventory;

public class Slot {
    public int f_40220_;
    public int f_40221_;
    public int x;
    public int y;
    public net.minecraft.world.SimpleContainer f_40218_;
    public int f_40219_;
    public int index;
    public Slot() {}
    public Slot(net.minecraft.world.Container a0, int a1, int a2, int a3) {}
    public boolean m_6659_() { return false; }
    public boolean m_5857_(net.minecraft.world.item.ItemStack a0) { return false; }
    public int m_6641_() { return 0; }
    public boolean m_6657_() { return false; }
    public net.minecraft.world.item.ItemStack m_7993_() { return null; }
    public void m_5852_(net.minecraft.world.item.ItemStack a0) {}
    public void m_6654_() {}
    public int m_150661_() { return 0; }
    public boolean m_8010_(net.minecraft.world.entity.player.Player a0) { return false; }
    public com.mojang.datafixers.util.Pair<net.minecraft.resources.ResourceLocation, net.minecraft.resources.ResourceLocation> m_7543_() { return null; }
    public int getContainerSlot() { return 0; }
    public net.minecraft.world.item.ItemStack getItem() { return null; }
    public boolean mayPlace(net.minecraft.world.item.ItemStack a0) { return false; }
    public void m_142406_(net.minecraft.world.entity.player.Player a0, net.minecraft.world.item.ItemStack a1) {}
    public boolean hasItem() { return false; }
}
