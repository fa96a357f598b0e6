// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.event;

public class RenderHandEvent extends net.minecraftforge.eventbus.api.Event {
    public RenderHandEvent() {}
    public void setCanceled(boolean a0) {}
    public net.minecraft.world.InteractionHand getHand() { return null; }
}
