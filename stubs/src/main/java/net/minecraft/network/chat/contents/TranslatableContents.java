// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.network.chat.contents;

/** A translatable text's contents: its key and its arguments. */
public class TranslatableContents {
    private final String key;
    private final Object[] args;
    public TranslatableContents(String key, Object[] args) { this.key = key; this.args = args; }
    public java.lang.String m_237508_() { return key; }
    public java.lang.Object[] m_237523_() { return args; }
}
