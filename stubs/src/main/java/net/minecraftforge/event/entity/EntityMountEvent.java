// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity;

/** Posted when an entity starts or stops riding another; cancelling it keeps things as they were. */
@net.minecraftforge.eventbus.api.Cancelable
public class EntityMountEvent extends net.minecraftforge.eventbus.api.Event {
    private net.minecraft.world.entity.Entity mounting, mounted;
    private net.minecraft.world.level.Level level;
    private boolean isMounting;
    public EntityMountEvent() {}
    public EntityMountEvent(net.minecraft.world.entity.Entity mounting, net.minecraft.world.entity.Entity mounted, net.minecraft.world.level.Level level, boolean isMounting) {
        this.mounting = mounting; this.mounted = mounted; this.level = level; this.isMounting = isMounting;
    }
    public boolean isDismounting() { return !isMounting; }
    public java.lang.Object getEntityBeingMounted() { return mounted; }
    public java.lang.Object getEntityMounting() { return mounting; }
    public void setCanceled(boolean a0) { super.setCanceled(a0); }
    public boolean isMounting() { return isMounting; }
    public net.minecraft.world.level.Level getLevel() { return level; }
}
