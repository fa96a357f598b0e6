// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.network.chat;

public class TextColor {
    public TextColor() {}
    public int m_131265_() { return 0; }
    public static net.minecraft.network.chat.TextColor m_131266_(int a0) { return null; }
}
