// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity;

public class EntityEvent extends net.minecraftforge.eventbus.api.Event {
    public EntityEvent() {}
    public static class Size extends net.minecraftforge.eventbus.api.Event {
        public Size() {}
        public net.minecraft.world.entity.Entity getEntity() { return null; }
        public void setNewSize(net.minecraft.world.entity.EntityDimensions a0) {}
        public void setNewEyeHeight(float a0) {}
    }
}
