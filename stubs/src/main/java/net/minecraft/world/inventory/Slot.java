// Stand-in for Minecraft's Slot (host class; no registry serves Minecraft), written from the mod's callers: one slot of a container, as a menu shows it.
package net.minecraft.world.inventory;

public class Slot {
    public int f_40220_;
    public int f_40221_;
    /** The container the slot shows. */
    public net.minecraft.world.Container f_40218_;
    public int f_40219_;
    public Slot() {}
    private net.minecraft.world.Container container;
    private int slot;
    public Slot(net.minecraft.world.Container a0, int a1, int a2, int a3) {
        container = a0; slot = a1; f_40220_ = a2; f_40221_ = a3;
        f_40218_ = a0;
    }
    /** isActive: a slot is shown and takes clicks. */
    public boolean m_6659_() { return true; }
    public boolean m_5857_(net.minecraft.world.item.ItemStack a0) { return true; }
    public int m_6641_() { return container == null ? 64 : container.m_6893_(); }
    public boolean m_6657_() { return !m_7993_().m_41619_(); }
    public net.minecraft.world.item.ItemStack m_7993_() { return container == null ? net.minecraft.world.item.ItemStack.f_41583_ : container.m_8020_(slot); }
    public void m_5852_(net.minecraft.world.item.ItemStack a0) { if (container != null) container.m_6836_(slot, a0); m_6654_(); }
    public void m_6654_() { if (container != null) container.m_6596_(); }
    public int m_150661_() { return slot; }
    /** mayPickup: a plain slot lets a player take its stack. */
    public boolean m_8010_(net.minecraft.world.entity.player.Player a0) { return true; }
    public com.mojang.datafixers.util.Pair<net.minecraft.resources.ResourceLocation, net.minecraft.resources.ResourceLocation> m_7543_() { return null; }
    public void m_142406_(net.minecraft.world.entity.player.Player a0, net.minecraft.world.item.ItemStack a1) {}
}
