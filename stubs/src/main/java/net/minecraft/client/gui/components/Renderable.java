// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui.components;

public class Renderable extends net.minecraft.client.gui.components.events.GuiEventListener {
    public Renderable() {}
    public void m_88315_(net.minecraft.client.gui.GuiGraphics a0, java.lang.Object a1, java.lang.Object a2, java.lang.Object a3) {}
}
