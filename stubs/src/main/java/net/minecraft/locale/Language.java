// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.locale;

public class Language {
    public Language() {}
    private static final Language INSTANCE = new Language();
    /** getInstance: the language in force (a server's has no translations of its own). */
    public static net.minecraft.locale.Language m_128107_() { return INSTANCE; }
    /** getOrDefault: the translation of the key, else the default. */
    public java.lang.String m_118919_(java.lang.String a0, java.lang.String a1) { return a1; }
    public java.lang.String m_6834_(java.lang.String a0) { return a0; }
    public boolean m_6722_(java.lang.String a0) { return false; }
}
