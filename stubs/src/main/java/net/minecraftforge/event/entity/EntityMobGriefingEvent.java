// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity;

public class EntityMobGriefingEvent {
    public EntityMobGriefingEvent() {}
    public net.minecraft.world.entity.Entity getEntity() { return null; }
    public void setResult(net.minecraftforge.eventbus.api.Event.Result a0) {}
}
