// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.event;

public class RegisterKeyMappingsEvent extends net.minecraftforge.eventbus.api.Event {
    public RegisterKeyMappingsEvent() {}
    public void register(net.minecraft.client.KeyMapping a0) {}
}
