// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event;

public class AddReloadListenerEvent extends net.minecraftforge.eventbus.api.Event {
    public AddReloadListenerEvent() {}
    public void addListener(net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener a0) {}
}
