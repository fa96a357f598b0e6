// Stand-in for Forge's EntityLeaveLevelEvent (host class; no registry serves Forge): an entity leaving a level; carries the entity and the level it left.
package net.minecraftforge.event.entity;

public class EntityLeaveLevelEvent extends net.minecraftforge.eventbus.api.Event {
    private net.minecraft.world.entity.Entity entity;
    private net.minecraft.world.level.Level level;
    public EntityLeaveLevelEvent() {}
    public EntityLeaveLevelEvent(net.minecraft.world.entity.Entity entity, net.minecraft.world.level.Level level) { this.entity = entity; this.level = level; }
    public net.minecraft.world.level.Level getLevel() { return level; }
    public net.minecraft.world.entity.Entity getEntity() { return entity; }
}
