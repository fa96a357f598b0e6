// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.model.geom.builders;

public class CubeListBuilder {
    public CubeListBuilder() {}
    public static net.minecraft.client.model.geom.builders.CubeListBuilder m_171558_() { return null; }
    public java.lang.Object m_171514_(int a0, int a1) { return null; }
}
