// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package com.mojang.blaze3d.platform;

public class TextureUtil {
    public TextureUtil() {}
    public static int generateTextureId() { return 0; }
    public static void releaseTextureId(int a0) {}
}
