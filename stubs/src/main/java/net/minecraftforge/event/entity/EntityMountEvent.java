// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity;

public class EntityMountEvent extends net.minecraftforge.eventbus.api.Event {
    public EntityMountEvent() {}
    public boolean isDismounting() { return false; }
    public java.lang.Object getEntityBeingMounted() { return null; }
    public java.lang.Object getEntityMounting() { return null; }
    public void setCanceled(boolean a0) {}
    public boolean isMounting() { return false; }
    public net.minecraft.world.level.Level getLevel() { return null; }
}
