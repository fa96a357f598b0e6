// Stand-in for Forge's ServerAboutToStartEvent (host class; no registry serves Forge): fired as the server starts, before its levels load.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

public class ServerAboutToStartEvent extends Event {
    private final MinecraftServer server;

    public ServerAboutToStartEvent(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }
}
