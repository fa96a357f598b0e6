// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.locale;

public class Language {
    public Language() {}
    public static net.minecraft.locale.Language m_128107_() { return null; }
    public java.lang.String m_118919_(java.lang.String a0, java.lang.String a1) { return null; }
    public java.lang.String m_6834_(java.lang.String a0) { return a0; }
    public boolean m_6722_(java.lang.String a0) { return false; }
}
