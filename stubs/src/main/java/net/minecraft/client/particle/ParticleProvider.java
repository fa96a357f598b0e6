// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.particle;

public interface ParticleProvider<T> {
    default net.minecraft.client.particle.Particle m_6966_(T a0, net.minecraft.client.multiplayer.ClientLevel a1, double a2, double a3, double a4, double a5, double a6, double a7) { return null; }
}
