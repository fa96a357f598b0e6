// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.particle;

public class ParticleEngine {
    /** The number of particles, as text: the stand-in engine holds none. */
    public String m_107403_() { return "0"; }
}
