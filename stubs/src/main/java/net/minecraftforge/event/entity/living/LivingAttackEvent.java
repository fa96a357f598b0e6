// Stand-in for Forge's LivingAttackEvent (host class; no registry serves Forge): an attack on a living entity, with its source and amount; cancelable.
package net.minecraftforge.event.entity.living;

@net.minecraftforge.eventbus.api.Cancelable
public class LivingAttackEvent extends net.minecraftforge.eventbus.api.Event {
    private net.minecraft.world.entity.LivingEntity entity;
    private net.minecraft.world.damagesource.DamageSource source;
    private float amount;
    public LivingAttackEvent() {}
    public LivingAttackEvent(java.lang.Object a0, net.minecraft.world.damagesource.DamageSource a1, float a2) { entity = (net.minecraft.world.entity.LivingEntity) a0; source = a1; amount = a2; }
    public net.minecraft.world.damagesource.DamageSource getSource() { return source; }
    public net.minecraft.world.entity.LivingEntity getEntity() { return entity; }
    public void setCanceled(boolean a0) { super.setCanceled(a0); }
    public float getAmount() { return amount; }
}
