// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity.living;

public class LivingDamageEvent extends net.minecraftforge.eventbus.api.Event {
    public LivingDamageEvent() {}
    public LivingDamageEvent(net.minecraft.world.entity.LivingEntity a0, net.minecraft.world.damagesource.DamageSource a1, float a2) {}
    public net.minecraft.world.entity.LivingEntity getEntity() { return null; }
    public net.minecraft.world.damagesource.DamageSource getSource() { return null; }
    public float getAmount() { return 0.0F; }
    public void setAmount(float a0) {}
    public boolean isCanceled() { return false; }
}
