// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui.components;

public class ChatComponent {
    public ChatComponent() {}
    public float m_93813_() { return 0.0F; }
    public float m_93815_() { return 0.0F; }
    public float m_93814_() { return 0.0F; }
    /** addMessage: the line shows in the chat, with the local player's messages (the console prints them as its chat). */
    public void m_93785_(net.minecraft.network.chat.Component a0) { net.minecraft.client.Minecraft.m_91087_().f_91074_.m_213846_(a0); }
}
