// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.server.packs.resources;

public class SimpleJsonResourceReloadListener {
    public SimpleJsonResourceReloadListener() {}
    public SimpleJsonResourceReloadListener(com.google.gson.Gson a0, java.lang.String a1) {}
    protected void m_5787_(java.util.Map<net.minecraft.resources.ResourceLocation, com.google.gson.JsonElement> a0, net.minecraft.server.packs.resources.ResourceManager a1, net.minecraft.util.profiling.ProfilerFiller a2) {}
    protected void apply(java.util.Map<net.minecraft.resources.ResourceLocation, com.google.gson.JsonElement> a0, net.minecraft.server.packs.resources.ResourceManager a1, net.minecraft.util.profiling.ProfilerFiller a2) {}
}
