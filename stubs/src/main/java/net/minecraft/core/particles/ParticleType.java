// Stand-in for Minecraft's ParticleType (host class; no registry serves Minecraft): a particle kind, a registry entry.
package net.minecraft.core.particles;

public abstract class ParticleType<T> {
    /* members written from the mod's callers */
    public ParticleType(boolean a0, net.minecraft.core.particles.ParticleOptions.Deserializer a1) {}
    protected ParticleType() {}
    public T m_7652_() { return null; }
    /* end of members written from callers */
}
