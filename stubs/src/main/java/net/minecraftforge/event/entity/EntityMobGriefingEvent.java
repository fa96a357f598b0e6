// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity;

public class EntityMobGriefingEvent extends net.minecraftforge.eventbus.api.Event {
    public EntityMobGriefingEvent() {}
    public net.minecraft.world.entity.Entity getEntity() { return null; }
}
