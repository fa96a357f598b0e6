// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.network.chat;

public class Style {
    public Style() {}
    public net.minecraft.network.chat.Style m_131155_(java.lang.Boolean a0) { return this; }
    public net.minecraft.network.chat.Style m_131162_(java.lang.Boolean a0) { return this; }
    public net.minecraft.network.chat.Style m_131140_(net.minecraft.ChatFormatting a0) { return this; }
    public net.minecraft.network.chat.Style m_131142_(net.minecraft.network.chat.ClickEvent a0) { return this; }
    public net.minecraft.network.chat.Style m_131148_(net.minecraft.network.chat.TextColor a0) { return this; }
    public net.minecraft.network.chat.Style m_178520_(int a0) { return this; }
    public net.minecraft.network.chat.Style m_178522_(boolean a0) { return this; }
    public net.minecraft.network.chat.TextColor m_131135_() { return null; }
}
