// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.animal;

public class Cow {
    public Cow() {}
    public void m_7678_(double a0, int a1, double a2, float a3, float a4) {}
}
