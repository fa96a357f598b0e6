// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity.living;

public class ShieldBlockEvent extends net.minecraftforge.eventbus.api.Event {
    public ShieldBlockEvent() {}
    public ShieldBlockEvent(net.minecraft.world.entity.monster.Monster a0, net.minecraft.world.damagesource.DamageSource a1, float a2) {}
    public net.minecraft.world.entity.LivingEntity getEntity() { return null; }
    public net.minecraft.world.damagesource.DamageSource getDamageSource() { return null; }
    public float getBlockedDamage() { return 0.0F; }
    public void setCanceled(boolean a0) {}
}
