// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity.item;

@net.minecraftforge.eventbus.api.Cancelable
public class ItemTossEvent extends net.minecraftforge.eventbus.api.Event {
    public ItemTossEvent() {}
    public java.lang.Object getPlayer() { return null; }
    public net.minecraft.world.entity.item.ItemEntity getEntity() { return null; }
    public net.minecraft.server.level.ServerPlayer getPlayer(java.util.UUID a0) { return null; }
}
