// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.inventory;

public class ChestMenu extends net.minecraft.world.inventory.AbstractContainerMenu {
    public ChestMenu() {}
    public ChestMenu(net.minecraft.world.inventory.MenuType<?> a0, int a1, net.minecraft.world.entity.player.Inventory a2, net.minecraft.world.Container a3, int a4) {}
    public static net.minecraft.world.inventory.ChestMenu m_39237_(int a0, net.minecraft.world.entity.player.Inventory a1, net.minecraft.world.Container a2) { return null; }
    public static net.minecraft.world.inventory.ChestMenu m_39246_(int a0, net.minecraft.world.entity.player.Inventory a1, net.minecraft.world.Container a2) { return null; }
    public boolean m_6875_(net.minecraft.world.entity.player.Player a0) { return false; }
    public net.minecraft.world.Container m_39261_() { return null; }
    public boolean stillValid(net.minecraft.world.entity.player.Player a0) { return false; }
    public void clicked(int a0, int a1, net.minecraft.world.inventory.ClickType a2, net.minecraft.world.entity.player.Player a3) {}
    public void removed(net.minecraft.world.entity.player.Player a0) {}
    public void m_150399_(int a0, int a1, java.lang.Object a2, net.minecraft.server.level.ServerPlayer a3) {}
}
