// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.server;

public class ServerLifecycleHooks {
    public ServerLifecycleHooks() {}
    // The running server: set before its about-to-start event, cleared after its stopped event (by the host's start).
    public static net.minecraft.server.MinecraftServer currentServer;
    public static net.minecraft.server.MinecraftServer getCurrentServer() { return currentServer; }
}
