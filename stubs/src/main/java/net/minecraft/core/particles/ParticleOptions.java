// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.core.particles;

public interface ParticleOptions {
    default net.minecraft.core.particles.ParticleType<?> m_6012_() { return null; }
    default void m_7711_(net.minecraft.network.FriendlyByteBuf a0) {}
    default java.lang.String m_5942_() { return null; }
    public interface Deserializer<T> {
        T m_5739_(net.minecraft.core.particles.ParticleType<T> a0, com.mojang.brigadier.StringReader a1) throws com.mojang.brigadier.exceptions.CommandSyntaxException;
        T m_6507_(net.minecraft.core.particles.ParticleType<T> a0, net.minecraft.network.FriendlyByteBuf a1);
    }
}
