// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.event;

public class ClientPlayerNetworkEvent extends net.minecraftforge.eventbus.api.Event {
    public ClientPlayerNetworkEvent() {}
    public static class LoggingIn extends net.minecraftforge.eventbus.api.Event {
    }
    public static class LoggingOut extends net.minecraftforge.eventbus.api.Event {
    }
}
