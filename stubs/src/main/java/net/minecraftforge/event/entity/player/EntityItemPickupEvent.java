// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity.player;

@net.minecraftforge.eventbus.api.Cancelable
public class EntityItemPickupEvent extends net.minecraftforge.eventbus.api.Event {
    public EntityItemPickupEvent() {}
    public net.minecraft.world.entity.player.Player getItem() { return null; }
    public java.lang.Object getEntity() { return null; }
}
