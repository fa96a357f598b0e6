// Stand-in for Forge's RegisterParticleProvidersEvent (host class; no registry serves Forge): records the particle providers the mod registers.
package net.minecraftforge.client.event;

public class RegisterParticleProvidersEvent extends net.minecraftforge.eventbus.api.Event {
    private final java.util.Map<net.minecraft.core.particles.ParticleType<?>, java.util.function.Function<net.minecraft.client.particle.SpriteSet, ?>> providers = new java.util.LinkedHashMap<>();
    public RegisterParticleProvidersEvent() {}
    public <T extends net.minecraft.core.particles.ParticleOptions> void registerSpriteSet(net.minecraft.core.particles.ParticleType<T> a0, java.util.function.Function<net.minecraft.client.particle.SpriteSet, net.minecraft.client.particle.ParticleProvider<T>> a1) { providers.put(a0, a1); }
    /** The sprite-set provider factory per particle type (read by the host). */
    public java.util.Map<net.minecraft.core.particles.ParticleType<?>, java.util.function.Function<net.minecraft.client.particle.SpriteSet, ?>> getProviders() { return providers; }
}
