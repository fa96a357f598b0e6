// Stand-in for Forge's EntityJoinLevelEvent (host class; no registry serves Forge): an entity entering a level, cancelable; carries the entity and level it was made with.
package net.minecraftforge.event.entity;

@net.minecraftforge.eventbus.api.Cancelable
public class EntityJoinLevelEvent extends net.minecraftforge.eventbus.api.Event {
    private net.minecraft.world.entity.Entity entity;
    private net.minecraft.world.level.Level level;
    public EntityJoinLevelEvent() {}
    public EntityJoinLevelEvent(net.minecraft.world.entity.Entity entity, net.minecraft.world.level.Level level) { this.entity = entity; this.level = level; }
    public boolean loadedFromDisk() { return false; }
    public net.minecraft.world.level.Level getLevel() { return level; }
    public net.minecraft.world.entity.Entity getEntity() { return entity; }
    public void setCanceled(boolean a0) { super.setCanceled(a0); }
}
