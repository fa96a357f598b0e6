// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity;

public class EntityJoinLevelEvent extends net.minecraftforge.eventbus.api.Event {
    public EntityJoinLevelEvent() {}
    public boolean loadedFromDisk() { return false; }
    public net.minecraft.world.level.Level getLevel() { return null; }
    public net.minecraft.world.entity.Entity getEntity() { return null; }
    public void setCanceled(boolean a0) {}
}
