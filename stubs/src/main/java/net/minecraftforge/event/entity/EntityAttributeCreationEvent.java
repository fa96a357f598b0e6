// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity;

public class EntityAttributeCreationEvent extends net.minecraftforge.eventbus.api.Event {
    public EntityAttributeCreationEvent() {}
    public void put(net.minecraft.world.entity.EntityType a0, java.lang.Object a1) {}
}
