// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.event;

public class ClientPlayerNetworkEvent {
    public ClientPlayerNetworkEvent() {}
    public static class LoggingIn {
    }
    public static class LoggingOut {
    }
}
