// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer;

public class PostPass {
    public PostPass() {}
    public PostPass(net.minecraft.server.packs.resources.ResourceManager a0, java.lang.String a1, java.lang.Object a2, com.mojang.blaze3d.pipeline.TextureTarget a3) {}
    public net.minecraft.client.renderer.EffectInstance m_110074_() { return null; }
    public void m_110065_(float a0) {}
    public void m_253214_(org.joml.Matrix4f a0) {}
    public void close() {}
    public void m_110069_(java.lang.String a0, java.util.function.Supplier a1, int a2, int a3) {}
}
