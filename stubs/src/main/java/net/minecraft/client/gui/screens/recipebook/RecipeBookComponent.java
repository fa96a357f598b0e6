// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui.screens.recipebook;

public class RecipeBookComponent {
    public RecipeBookComponent() {}
    public boolean m_100385_() { return false; }
    public void m_100384_() {}
}
