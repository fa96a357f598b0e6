// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.event;

public class RegisterClientCommandsEvent extends net.minecraftforge.eventbus.api.Event {
    public RegisterClientCommandsEvent() {}
    public net.minecraftforge.registries.DeferredRegister getDispatcher() { return null; }
}
