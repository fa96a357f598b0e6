// Stand-in for Minecraft's ParticleType (host class; no registry serves Minecraft): a particle kind, a registry entry.
package net.minecraft.core.particles;

public abstract class ParticleType<T> {
    /* members written from the mod's callers */
    public ParticleType(boolean a0, net.minecraft.core.particles.ParticleOptions.Deserializer<T> a1) {}
    protected ParticleType() {}
    public com.mojang.serialization.Codec<T> m_7652_() { return null; }
    /* end of members written from callers */
}
