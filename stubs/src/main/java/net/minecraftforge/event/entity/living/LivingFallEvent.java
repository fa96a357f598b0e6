// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity.living;

public class LivingFallEvent extends net.minecraftforge.eventbus.api.Event {
    public LivingFallEvent() {}
    public net.minecraft.world.entity.LivingEntity getEntity() { return null; }
    public float getDamageMultiplier() { return 0.0F; }
    public float getDistance() { return 0.0F; }
    public void setDamageMultiplier(float a0) {}
}
