// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft;

public interface WorldVersion {
    default java.lang.String m_132493_() { return null; }
    default int m_132495_() { return 0; }
}
