// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.core.particles;

public class ParticleOptions {
    public ParticleOptions() {}
    public static class Deserializer<T> {
        public Deserializer() {}
        public T m_5739_(net.minecraft.core.particles.ParticleType<java.lang.Record> a0, com.mojang.brigadier.StringReader a1) { return null; }
        public T m_6507_(net.minecraft.core.particles.ParticleType<java.lang.Record> a0, net.minecraft.network.FriendlyByteBuf a1) { return null; }
    }
}
