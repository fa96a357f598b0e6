// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity;

public class Marker {
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    public float f_19859_;
    public float f_19860_;
    public Marker() {}
    public java.lang.Object m_19879_() { return null; }
    public void m_7678_(double a0, double a1, double a2, float a3, float a4) {}
    public void m_5616_(float a0) {}
    public void m_146870_() {}
}
