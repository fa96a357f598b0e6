// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends com.mojang.blaze3d.pipeline.RenderTarget {
    public TextureTarget() {}
    public TextureTarget(int a0, int a1, boolean a2, boolean a3) {}
}
