// Stand-in for Forge's LivingFallEvent (host class; no registry serves Forge): a living entity lands after a fall, with the distance and the damage multiplier its handlers may change; cancelable.
package net.minecraftforge.event.entity.living;

@net.minecraftforge.eventbus.api.Cancelable
public class LivingFallEvent extends net.minecraftforge.eventbus.api.Event {
    private net.minecraft.world.entity.LivingEntity entity;
    private float distance, damageMultiplier;
    public LivingFallEvent() {}
    public LivingFallEvent(net.minecraft.world.entity.LivingEntity a0, float a1, float a2) { entity = a0; distance = a1; damageMultiplier = a2; }
    public net.minecraft.world.entity.LivingEntity getEntity() { return entity; }
    public float getDamageMultiplier() { return damageMultiplier; }
    public float getDistance() { return distance; }
    public void setDamageMultiplier(float a0) { damageMultiplier = a0; }
    public void setDistance(float a0) { distance = a0; }
}
