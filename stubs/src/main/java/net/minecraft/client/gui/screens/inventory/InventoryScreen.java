// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui.screens.inventory;

public class InventoryScreen {
    public int f_97726_;
    public int f_97735_;
    public int f_96543_;
    public int f_97736_;
    public int f_96544_;
    public java.lang.Object f_169369_;
    public int f_97727_;
    public net.minecraft.client.Minecraft f_96541_;
    public net.minecraft.world.inventory.InventoryMenu f_97732_;
    public InventoryScreen() {}
    public InventoryScreen(net.minecraft.world.entity.player.Player a0) {}
    public static void m_274545_(net.minecraft.client.gui.GuiGraphics a0, int a1, int a2, int a3, float a4, float a5, java.lang.Object a6) {}
    public net.minecraft.world.inventory.InventoryMenu m_6262_() { return null; }
    public static void m_280432_(net.minecraft.client.gui.GuiGraphics a0, int a1, int a2, int a3, org.joml.Quaternionf a4, java.lang.Object a5, net.minecraft.world.entity.LivingEntity a6) {}
    protected void m_7856_() {}
    protected void m_7286_(net.minecraft.client.gui.GuiGraphics a0, float a1, int a2, int a3) {}
    public boolean m_6375_(double a0, double a1, int a2) { return false; }
    public void m_280273_(net.minecraft.client.gui.GuiGraphics a0) {}
    public java.lang.Object m_6702_() { return null; }
    public java.lang.Object m_5564_() { return null; }
}
