// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.network.chat.contents;

public class TranslatableContents {
    public TranslatableContents() {}
    public java.lang.String m_237508_() { return null; }
    public java.lang.Object[] m_237523_() { return null; }
}
