// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft;

public class SharedConstants {
    public SharedConstants() {}
    public static net.minecraft.WorldVersion m_183709_() { return null; }
}
