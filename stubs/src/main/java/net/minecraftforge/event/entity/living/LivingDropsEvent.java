// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity.living;

public class LivingDropsEvent extends net.minecraftforge.eventbus.api.Event {
    public LivingDropsEvent() {}
    public net.minecraft.world.entity.Entity getEntity() { return null; }
    public java.util.List<net.minecraft.world.entity.item.ItemEntity> getDrops() { return null; }
}
