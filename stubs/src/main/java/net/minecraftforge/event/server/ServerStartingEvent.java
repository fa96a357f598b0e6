// Stand-in for Forge's ServerStartingEvent (host class; no registry serves Forge): fired once the server's levels exist.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

public class ServerStartingEvent extends Event {
    private final MinecraftServer server;

    public ServerStartingEvent(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }
}
