// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.entity;

public class EntityTypeTest {
    public EntityTypeTest() {}
    public static java.lang.Object m_156916_(java.lang.Class a0) { return null; }
}
