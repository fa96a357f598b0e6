// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.resources.language;

public class LanguageManager {
    public LanguageManager() {}
    public java.lang.String m_264236_() { return ""; }
}
