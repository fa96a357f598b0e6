// Stand-in for Forge's ItemTossEvent (host class; no registry serves Forge), written from the mod's callers: a player's toss of an item
// entity, posted before it enters the level (a cancel keeps it out).
package net.minecraftforge.event.entity.item;

@net.minecraftforge.eventbus.api.Cancelable
public class ItemTossEvent extends net.minecraftforge.eventbus.api.Event {
    private net.minecraft.world.entity.item.ItemEntity entity;
    private net.minecraft.world.entity.player.Player player;
    public ItemTossEvent() {}
    public ItemTossEvent(net.minecraft.world.entity.item.ItemEntity a0, net.minecraft.world.entity.player.Player a1) { entity = a0; player = a1; }
    public net.minecraft.world.entity.player.Player getPlayer() { return player; }
    public net.minecraft.world.entity.item.ItemEntity getEntity() { return entity; }
    public net.minecraft.server.level.ServerPlayer getPlayer(java.util.UUID a0) { return null; }
}
