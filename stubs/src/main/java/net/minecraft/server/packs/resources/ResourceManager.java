// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.server.packs.resources;

public class ResourceManager {
    public ResourceManager() {}
    public java.util.Map<net.minecraft.resources.ResourceLocation, net.minecraft.server.packs.resources.Resource> m_214159_(java.lang.String a0, java.util.function.Predicate<net.minecraft.resources.ResourceLocation> a1) { return null; }
    public java.io.Reader m_215597_(net.minecraft.resources.ResourceLocation a0) { return null; }
    public java.util.Optional<net.minecraft.server.packs.resources.Resource> m_213713_(net.minecraft.resources.ResourceLocation a0) { return null; }
    public java.io.InputStream m_215595_(net.minecraft.resources.ResourceLocation a0) { return null; }
}
