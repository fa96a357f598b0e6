// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package com.mojang.blaze3d.platform;

public class GlUtil {
    public GlUtil() {}
    public static java.lang.Object m_84820_() { return null; }
    public static java.lang.Object m_84821_() { return null; }
    public static java.lang.Object m_84819_() { return null; }
}
