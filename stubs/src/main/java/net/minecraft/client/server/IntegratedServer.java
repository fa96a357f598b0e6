// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.server;

public class IntegratedServer extends net.minecraft.server.MinecraftServer {
    public IntegratedServer() {}
    public boolean m_6992_() { return false; }
}
