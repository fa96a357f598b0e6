// Stand-in for Forge's EntityAttributeCreationEvent (host class; no registry serves Forge): each kind's attribute supplier put here is kept in DefaultAttributes, where new entities take their attributes from.
package net.minecraftforge.event.entity;

public class EntityAttributeCreationEvent extends net.minecraftforge.eventbus.api.Event {
    public EntityAttributeCreationEvent() {}
    public void put(net.minecraft.world.entity.EntityType a0, java.lang.Object a1) { net.minecraft.world.entity.ai.attributes.DefaultAttributes.put(a0, (net.minecraft.world.entity.ai.attributes.AttributeSupplier) a1); }
}
