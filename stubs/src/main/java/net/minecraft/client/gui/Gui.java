// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui;

public class Gui {
    private final net.minecraft.client.gui.components.ChatComponent chat = new net.minecraft.client.gui.components.ChatComponent();
    public Gui() {}
    /** The chat. */
    public net.minecraft.client.gui.components.ChatComponent m_93076_() { return chat; }
}
