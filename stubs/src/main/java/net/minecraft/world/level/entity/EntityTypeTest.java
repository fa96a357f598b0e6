// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    static <B, T extends B> net.minecraft.world.level.entity.EntityTypeTest<B, T> m_156916_(java.lang.Class<T> a0) { return null; }
}
