// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.animal;

public class Pig {
    public Pig() {}
    public java.lang.Object m_20148_() { return null; }
    public void m_6027_(double a0, int a1, double a2) {}
    public void m_20219_(java.lang.Object a0) {}
}
