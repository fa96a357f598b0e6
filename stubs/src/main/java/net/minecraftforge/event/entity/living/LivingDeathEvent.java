// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity.living;

public class LivingDeathEvent extends net.minecraftforge.eventbus.api.Event {
    public LivingDeathEvent() {}
    public LivingDeathEvent(java.lang.Object a0, net.minecraft.world.damagesource.DamageSource a1) {}
    public boolean isCanceled() { return false; }
    public net.minecraft.world.entity.LivingEntity getEntity() { return null; }
    public net.minecraft.world.damagesource.DamageSource getSource() { return null; }
}
