// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.server;

public class ServerLifecycleHooks {
    public ServerLifecycleHooks() {}
    public static net.minecraft.server.MinecraftServer getCurrentServer() { return null; }
}
