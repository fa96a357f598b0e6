// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity;

public class EntityLeaveLevelEvent extends net.minecraftforge.eventbus.api.Event {
    public EntityLeaveLevelEvent() {}
    public net.minecraft.world.level.Level getLevel() { return null; }
    public net.minecraft.world.entity.Entity getEntity() { return null; }
}
