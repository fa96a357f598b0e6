// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.advancements;

public class Advancement {
    public Advancement() {}
    public net.minecraft.resources.ResourceLocation m_138327_() { return null; }
}
