// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui;

public class Gui {
    public Gui() {}
    public net.minecraft.client.gui.components.ChatComponent m_93076_() { return null; }
}
