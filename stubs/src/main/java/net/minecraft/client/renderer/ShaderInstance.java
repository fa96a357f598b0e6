// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer;

public class ShaderInstance {
    /**
     * The uniform fields stay null here, while the game fills those its shader program declares.
     */
    public com.mojang.blaze3d.shaders.Uniform f_173308_;
    public com.mojang.blaze3d.shaders.Uniform f_173309_;
    public com.mojang.blaze3d.shaders.AbstractUniform f_173312_;
    public com.mojang.blaze3d.shaders.Uniform f_173315_;
    public com.mojang.blaze3d.shaders.Uniform f_173316_;
    public com.mojang.blaze3d.shaders.AbstractUniform f_173317_;
    public com.mojang.blaze3d.shaders.Uniform f_173320_;
    public com.mojang.blaze3d.shaders.Uniform f_200956_;
    public com.mojang.blaze3d.shaders.AbstractUniform f_202432_;
    public ShaderInstance() {}
    public ShaderInstance(java.lang.Object a0, net.minecraft.resources.ResourceLocation a1, com.mojang.blaze3d.vertex.VertexFormat a2) {}
    public void m_173363_() {}
    public int m_108943_() { return 0; }
    public void m_173362_() {}
    public com.mojang.blaze3d.shaders.AbstractUniform m_173356_(java.lang.String a0) { return null; }
    public void m_173350_(java.lang.String a0, java.lang.Object a1) {}
    public com.mojang.blaze3d.shaders.Uniform m_173348_(java.lang.String a0) { return null; }
}
