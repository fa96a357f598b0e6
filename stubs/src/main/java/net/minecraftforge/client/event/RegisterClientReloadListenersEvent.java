// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.event;

public class RegisterClientReloadListenersEvent extends net.minecraftforge.eventbus.api.Event {
    public RegisterClientReloadListenersEvent() {}
    public void registerReloadListener(net.minecraft.server.packs.resources.ResourceManagerReloadListener a0) {}
    public void registerReloadListener(java.lang.Object a0) {}
}
