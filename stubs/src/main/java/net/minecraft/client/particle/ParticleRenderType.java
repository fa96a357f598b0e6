// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.particle;

public class ParticleRenderType {
    public static net.minecraft.client.particle.ParticleRenderType f_107431_ = null;
    public ParticleRenderType() {}
}
