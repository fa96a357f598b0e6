// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.event;

public class ClientChatReceivedEvent extends net.minecraftforge.eventbus.api.Event {
    public ClientChatReceivedEvent() {}
    public java.lang.Object getMessage() { return null; }
    public static class System extends net.minecraftforge.client.event.ClientChatReceivedEvent {
        public System() {}
        public boolean isOverlay() { return false; }
        public java.lang.Object getMessage() { return null; }
    }
}
