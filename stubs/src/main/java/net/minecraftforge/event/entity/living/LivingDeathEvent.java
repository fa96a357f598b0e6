// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity.living;

public class LivingDeathEvent extends net.minecraftforge.eventbus.api.Event {
    public LivingDeathEvent() {}
    private net.minecraft.world.entity.LivingEntity entity;
    private net.minecraft.world.damagesource.DamageSource source;
    public LivingDeathEvent(java.lang.Object a0, net.minecraft.world.damagesource.DamageSource a1) { entity = (net.minecraft.world.entity.LivingEntity) a0; source = a1; }
    public net.minecraft.world.entity.LivingEntity getEntity() { return entity; }
    public net.minecraft.world.damagesource.DamageSource getSource() { return source; }
}
