// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.model.geom.builders;

public class CubeListBuilder {
    public CubeListBuilder() {}
    public static net.minecraft.client.model.geom.builders.CubeListBuilder m_171558_() { return null; }
    public net.minecraft.client.model.geom.builders.CubeListBuilder m_171514_(int a0, int a1) { return this; }
    public net.minecraft.client.model.geom.builders.CubeListBuilder m_171480_() { return this; }
    public net.minecraft.client.model.geom.builders.CubeListBuilder m_171555_(boolean a0) { return this; }
    public net.minecraft.client.model.geom.builders.CubeListBuilder m_171481_(float a0, float a1, float a2, float a3, float a4, float a5) { return this; }
    public net.minecraft.client.model.geom.builders.CubeListBuilder m_171488_(float a0, float a1, float a2, float a3, float a4, float a5, net.minecraft.client.model.geom.builders.CubeDeformation a6) { return this; }
}
