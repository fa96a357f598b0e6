// Stand-in for Forge's AddReloadListenerEvent (host class; no registry serves Forge): collects the data reload listeners the mod adds.
package net.minecraftforge.event;

public class AddReloadListenerEvent extends net.minecraftforge.eventbus.api.Event {
    public AddReloadListenerEvent() {}
    private final java.util.List<net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener> listeners = new java.util.ArrayList<>();
    public void addListener(net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener a0) { listeners.add(a0); }
    /** The listeners added so far, in order. */
    public java.util.List<net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener> getListeners() { return listeners; }
}
