// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.server.packs.resources;

public interface ResourceManagerReloadListener {
    void m_6213_(net.minecraft.server.packs.resources.ResourceManager a0);
}
