// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.particle;

public class ParticleEngine {
    // The provider of each particle type (from the registration event), and the particles made (nothing draws or ticks them).
    private final java.util.Map<net.minecraft.core.particles.ParticleType<?>, ParticleProvider<?>> providers = new java.util.HashMap<>();
    private final java.util.List<Particle> particles = new java.util.ArrayList<>();
    /** The number of particles, as text. */
    public String m_107403_() { return String.valueOf(particles.size()); }
    /** Stand-in helper for the host: registers the provider of each type, each given a sprite set of its own. */
    public void register(java.util.Map<net.minecraft.core.particles.ParticleType<?>, java.util.function.Function<SpriteSet, ?>> factories) {
        factories.forEach((type, f) -> providers.put(type, (ParticleProvider<?>) f.apply(new SpriteSet())));
    }
    /** createParticle: the provider of the options' type makes the particle in the client's level, which is kept; null when none is made. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Particle m_107370_(net.minecraft.core.particles.ParticleOptions a0, double a1, double a2, double a3, double a4, double a5, double a6) {
        ParticleProvider provider = providers.get(a0.m_6012_());
        net.minecraft.client.multiplayer.ClientLevel level = net.minecraft.client.Minecraft.m_91087_().f_91073_;
        Particle p = provider == null || level == null ? null : provider.m_6966_(a0, level, a1, a2, a3, a4, a5, a6);
        if (p != null) particles.add(p);
        return p;
    }
    /** Stand-in helper: the particles made, oldest first. */
    public java.util.List<Particle> particles() { return java.util.Collections.unmodifiableList(particles); }
}
