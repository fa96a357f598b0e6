// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.core;

public class UUIDUtil {
    public UUIDUtil() {}
    public static java.util.UUID m_235879_(java.lang.String a0) { return null; }
}
