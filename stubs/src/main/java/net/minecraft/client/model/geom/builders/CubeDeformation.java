// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.model.geom.builders;

public class CubeDeformation {
    public CubeDeformation() {}
    public CubeDeformation(float a0) {}
    public CubeDeformation(float a0, float a1, float a2) {}
    public net.minecraft.client.model.geom.builders.CubeDeformation m_171469_(float a0) { return null; }
    public net.minecraft.client.model.geom.builders.CubeDeformation m_171471_(float a0, float a1, float a2) { return null; }
}
