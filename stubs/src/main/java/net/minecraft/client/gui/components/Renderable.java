// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui.components;

public interface Renderable {
    default void m_88315_(net.minecraft.client.gui.GuiGraphics a0, int a1, int a2, float a3) {}
}
