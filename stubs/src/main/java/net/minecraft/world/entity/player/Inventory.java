// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.player;

public class Inventory implements net.minecraft.world.Container {
    public net.minecraft.world.entity.player.Player f_35978_;
    public java.util.List<net.minecraft.world.item.ItemStack> f_35974_;
    public java.util.List<net.minecraft.world.item.ItemStack> f_35975_;
    public java.util.List<net.minecraft.world.item.ItemStack> f_35976_;
    public int f_35977_;
    public java.util.List<net.minecraft.world.item.ItemStack> items;
    public java.util.List<net.minecraft.world.item.ItemStack> offhand;
    public Inventory() {}
    public boolean m_36063_(net.minecraft.world.item.ItemStack a0) { return false; }
    public int m_6643_() { return 0; }
    public net.minecraft.world.item.ItemStack m_8020_(int a0) { return null; }
    public void m_6836_(int a0, net.minecraft.world.item.ItemStack a1) {}
    public int m_36062_() { return 0; }
    public int m_36050_(net.minecraft.world.item.ItemStack a0) { return 0; }
    public boolean m_36054_(net.minecraft.world.item.ItemStack a0) { return false; }
    public boolean m_150079_(net.minecraft.world.item.ItemStack a0) { return false; }
}
