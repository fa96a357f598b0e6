// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.material;

public class Fluid {
    public Fluid() {}
    public net.minecraft.world.level.material.FluidState m_76145_() { return null; }
}
