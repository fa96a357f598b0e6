// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.util;

public interface StringRepresentable {
    default java.lang.String m_7912_() { return null; }
}
