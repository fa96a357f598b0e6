// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.core.particles;

public class SimpleParticleType<T> extends net.minecraft.core.particles.ParticleType<T> {
    public SimpleParticleType() {}
    public SimpleParticleType(boolean a0) {}
}
