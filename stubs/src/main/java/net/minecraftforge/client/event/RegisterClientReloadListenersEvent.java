// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.event;

public class RegisterClientReloadListenersEvent extends net.minecraftforge.eventbus.api.Event {
    private final java.util.List<java.lang.Object> listeners = new java.util.ArrayList<>();
    public RegisterClientReloadListenersEvent() {}
    /** Adds a listener run on each reload of the client's resources. */
    public void registerReloadListener(net.minecraft.server.packs.resources.ResourceManagerReloadListener a0) { listeners.add(a0); }
    public void registerReloadListener(java.lang.Object a0) { listeners.add(a0); }
    /** The listeners added, in order (read by the host). */
    public java.util.List<java.lang.Object> getListeners() { return listeners; }
}
