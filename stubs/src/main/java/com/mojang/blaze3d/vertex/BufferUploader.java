// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public BufferUploader() {}
    public static void m_231202_(java.lang.Object a0) {}
    public static void m_231209_(java.lang.Object a0) {}
}
