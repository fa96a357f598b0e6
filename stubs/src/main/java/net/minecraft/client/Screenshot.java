// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client;

public class Screenshot {
    public Screenshot() {}
    public static com.mojang.blaze3d.platform.NativeImage m_92279_(com.mojang.blaze3d.pipeline.RenderTarget a0) { return null; }
}
