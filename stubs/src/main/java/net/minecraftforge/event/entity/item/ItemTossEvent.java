// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity.item;

public class ItemTossEvent extends net.minecraftforge.eventbus.api.Event {
    public ItemTossEvent() {}
    public boolean isCanceled() { return false; }
    public java.lang.Object getPlayer() { return null; }
    public net.minecraft.world.entity.item.ItemEntity getEntity() { return null; }
    public void setCanceled(boolean a0) {}
    public net.minecraft.server.level.ServerPlayer getPlayer(java.util.UUID a0) { return null; }
}
