// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.server;

public class ServerStoppingEvent extends net.minecraftforge.eventbus.api.Event {
    public ServerStoppingEvent() {}
    public net.minecraft.server.MinecraftServer getServer() { return null; }
}
