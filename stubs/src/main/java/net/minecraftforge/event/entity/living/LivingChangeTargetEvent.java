// Stand-in for Forge's LivingChangeTargetEvent (host class; no registry serves Forge): posted when a mob takes a new target; it keeps the mob and the new target; cancelled, the target does not change.
package net.minecraftforge.event.entity.living;

@net.minecraftforge.eventbus.api.Cancelable
public class LivingChangeTargetEvent extends net.minecraftforge.eventbus.api.Event {
    private final net.minecraft.world.entity.LivingEntity entity, newTarget;
    public LivingChangeTargetEvent() { this(null, null); }
    public LivingChangeTargetEvent(net.minecraft.world.entity.LivingEntity a0, net.minecraft.world.entity.LivingEntity a1) { this.entity = a0; this.newTarget = a1; }
    public net.minecraft.world.entity.LivingEntity getNewTarget() { return newTarget; }
    public net.minecraft.world.entity.Entity getEntity() { return entity; }
}
