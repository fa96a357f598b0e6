// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.event;

public class MovementInputUpdateEvent extends net.minecraftforge.eventbus.api.Event {
    public MovementInputUpdateEvent() {}
    public net.minecraft.world.entity.player.Player getEntity() { return null; }
    public net.minecraft.client.player.Input getInput() { return null; }
}
