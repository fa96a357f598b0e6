// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
    public java.util.List<net.minecraft.world.inventory.Slot> f_38839_;
    public net.minecraft.core.NonNullList<net.minecraft.world.inventory.Slot> slots;
    public AbstractContainerMenu() {}
    /** A menu of this type under this container id (kept in f_38840_). */
    public AbstractContainerMenu(java.lang.Object a0, int a1) { this.f_38840_ = a1; }
    public boolean m_6875_(net.minecraft.world.entity.player.Player a0) { return false; }
    public net.minecraft.world.item.ItemStack m_7648_(net.minecraft.world.entity.player.Player a0, int a1) { return null; }
    public boolean m_38903_(net.minecraft.world.item.ItemStack a0, int a1, int a2, boolean a3) { return false; }
    public net.minecraft.world.inventory.Slot m_38853_(int a0) { return null; }
    public void m_38897_(net.minecraft.world.inventory.Slot a0) {}
    public boolean m_6366_(net.minecraft.world.entity.player.Player a0, int a1) { return false; }
    public void m_38884_(net.minecraft.world.inventory.ContainerData a0) {}
    public void m_38946_() {}
    public static int m_38918_(java.lang.Object a0) { return 0; }
    public void m_6877_(net.minecraft.world.entity.player.Player a0) {}
    public void m_150429_() {}
    public net.minecraft.world.item.ItemStack m_142621_() { return null; }
    public net.minecraft.world.inventory.MenuType<?> m_6772_() { return null; }
    public int f_38840_;
}
