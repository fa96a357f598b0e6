// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui.components;

public class ChatComponent {
    public ChatComponent() {}
    public float m_93813_() { return 0.0F; }
    public float m_93815_() { return 0.0F; }
    public float m_93814_() { return 0.0F; }
    public void m_93785_(net.minecraft.network.chat.Component a0) {}
}
