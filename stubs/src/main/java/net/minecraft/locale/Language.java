// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.locale;

public class Language {
    public Language() {}
    public static java.lang.Object m_128107_() { return null; }
}
