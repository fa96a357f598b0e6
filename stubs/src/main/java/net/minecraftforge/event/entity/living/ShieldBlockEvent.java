// Stand-in for Forge's ShieldBlockEvent (host class; no registry serves Forge): posted when a living entity's shield blocks a damage; it keeps the entity, the source and the blocked amount (the whole blow), and the shield takes damage; cancelled, the block does not happen.
package net.minecraftforge.event.entity.living;

@net.minecraftforge.eventbus.api.Cancelable
public class ShieldBlockEvent extends net.minecraftforge.eventbus.api.Event {
    private final net.minecraft.world.entity.LivingEntity entity;
    private final net.minecraft.world.damagesource.DamageSource source;
    private final float blocked;
    public ShieldBlockEvent() { this(null, null, 0.0F); }
    public ShieldBlockEvent(net.minecraft.world.entity.LivingEntity a0, net.minecraft.world.damagesource.DamageSource a1, float a2) { this.entity = a0; this.source = a1; this.blocked = a2; }
    public net.minecraft.world.entity.LivingEntity getEntity() { return entity; }
    public net.minecraft.world.damagesource.DamageSource getDamageSource() { return source; }
    public float getBlockedDamage() { return blocked; }
    /** Whether the shield takes damage from the blow. */
    public boolean shieldTakesDamage() { return true; }
}
