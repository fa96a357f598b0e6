// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui.screens.inventory;

public class InventoryScreen extends net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<net.minecraft.world.inventory.InventoryMenu> {
    public InventoryScreen() {}
    /** The player's inventory screen, over the player's own menu. */
    public InventoryScreen(net.minecraft.world.entity.player.Player a0) {
        super(a0.f_36095_, a0.m_150109_(), net.minecraft.network.chat.Component.m_237115_("container.crafting"));
    }
    public static void m_274545_(net.minecraft.client.gui.GuiGraphics a0, int a1, int a2, int a3, float a4, float a5, java.lang.Object a6) {}
    public net.minecraft.world.inventory.InventoryMenu m_6262_() { return f_97732_; }
    public static void m_280432_(net.minecraft.client.gui.GuiGraphics a0, int a1, int a2, int a3, org.joml.Quaternionf a4, java.lang.Object a5, net.minecraft.world.entity.LivingEntity a6) {}
    protected void m_7856_() {}
    protected void m_7286_(net.minecraft.client.gui.GuiGraphics a0, float a1, int a2, int a3) {}
    private final net.minecraft.client.gui.screens.recipebook.RecipeBookComponent recipeBook = new net.minecraft.client.gui.screens.recipebook.RecipeBookComponent();
    /** The screen's recipe book. */
    public net.minecraft.client.gui.screens.recipebook.RecipeBookComponent m_5564_() { return recipeBook; }
}
