// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity;

public class EntityAttributeModificationEvent extends net.minecraftforge.eventbus.api.Event {
    public EntityAttributeModificationEvent() {}
    public void add(net.minecraft.world.entity.EntityType a0, java.lang.Object a1) {}
}
