// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.particle;

/**
 * Constructors here ignore the level and coordinates, from which the game's particle takes its
 * position.
 */
public class TextureSheetParticle extends net.minecraft.client.particle.Particle {
    public float f_107226_;
    public int f_107225_;
    public float f_107227_;
    public float f_107228_;
    public float f_107229_;
    public float f_107230_;
    public double f_107213_;
    public double f_107215_;
    public double f_107216_;
    public double f_107217_;
    public double f_107212_;
    public double f_107214_;
    public net.minecraft.client.renderer.texture.TextureAtlasSprite f_108321_;
    public float f_107663_;
    public TextureSheetParticle() {}
    public TextureSheetParticle(net.minecraft.client.multiplayer.ClientLevel a0, double a1, double a2, double a3) {}
    public TextureSheetParticle(net.minecraft.client.multiplayer.ClientLevel a0, double a1, double a2, double a3, double a4, double a5, double a6) {}
    public void m_5744_(com.mojang.blaze3d.vertex.VertexConsumer a0, net.minecraft.client.Camera a1, float a2) {}
    public net.minecraft.world.phys.AABB m_107277_() { return null; }
    public net.minecraft.client.particle.ParticleRenderType m_7556_() { return null; }
    public int m_6355_(float a0) { return 0; }
    public void m_108335_(net.minecraft.client.particle.SpriteSet a0) {}
    public void m_107274_() {}
}
