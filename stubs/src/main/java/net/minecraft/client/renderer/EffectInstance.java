// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer;

public class EffectInstance {
    public EffectInstance() {}
    public EffectInstance(net.minecraft.server.packs.resources.ResourceManager a0, java.lang.String a1) {}
    public com.mojang.blaze3d.shaders.Uniform m_108960_(java.lang.String a0) { return null; }
    public void m_108954_(java.lang.String a0, java.util.function.IntSupplier a1) {}
    public void m_108966_() {}
    public void m_108965_() {}
    public void close() {}
    public int m_108943_() { return 0; }
}
