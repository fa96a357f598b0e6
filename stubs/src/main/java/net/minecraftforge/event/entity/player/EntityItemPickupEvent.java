// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity.player;

@net.minecraftforge.eventbus.api.Cancelable
public class EntityItemPickupEvent extends net.minecraftforge.eventbus.api.Event {
    private net.minecraft.world.entity.player.Player player;
    private net.minecraft.world.entity.item.ItemEntity item;
    public EntityItemPickupEvent() {}
    /** The player touching the item entity, before its stack goes into her inventory; a cancel keeps it on the ground. */
    public EntityItemPickupEvent(net.minecraft.world.entity.player.Player a0, net.minecraft.world.entity.item.ItemEntity a1) { player = a0; item = a1; }
    public net.minecraft.world.entity.item.ItemEntity getItem() { return item; }
    public net.minecraft.world.entity.player.Player getEntity() { return player; }
}
