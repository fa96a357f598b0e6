// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.event;

public class MovementInputUpdateEvent extends net.minecraftforge.eventbus.api.Event {
    private net.minecraft.world.entity.player.Player player;
    private net.minecraft.client.player.Input input;
    public MovementInputUpdateEvent() {}
    /** The local player's movement input, read from its keys this tick; its handlers may change it before the player moves by it. */
    public MovementInputUpdateEvent(net.minecraft.world.entity.player.Player a0, net.minecraft.client.player.Input a1) { player = a0; input = a1; }
    public net.minecraft.world.entity.player.Player getEntity() { return player; }
    public net.minecraft.client.player.Input getInput() { return input; }
}
