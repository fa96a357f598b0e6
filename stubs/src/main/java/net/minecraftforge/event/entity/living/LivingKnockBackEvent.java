// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies; posted by a living entity's knockback, whose strength a listener may change.
package net.minecraftforge.event.entity.living;

@net.minecraftforge.eventbus.api.Cancelable
public class LivingKnockBackEvent extends net.minecraftforge.eventbus.api.Event {
    private net.minecraft.world.entity.LivingEntity entity;
    private float strength;
    private double ratioX, ratioZ;
    public LivingKnockBackEvent() {}
    public LivingKnockBackEvent(net.minecraft.world.entity.LivingEntity a0, float a1, double a2, double a3) { entity = a0; strength = a1; ratioX = a2; ratioZ = a3; }
    public net.minecraft.world.entity.LivingEntity getEntity() { return entity; }
    public void setStrength(float a0) { strength = a0; }
    public float getStrength() { return strength; }
    public double getRatioX() { return ratioX; }
    public double getRatioZ() { return ratioZ; }
}
