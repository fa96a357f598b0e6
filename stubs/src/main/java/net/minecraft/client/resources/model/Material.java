// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.resources.model;

public class Material {
    public Material() {}
    public Material(java.lang.Object a0, net.minecraft.resources.ResourceLocation a1) {}
}
