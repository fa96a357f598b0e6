// Stand-in for Forge's LivingHurtEvent (host class; no registry serves Forge): a living entity about to take damage, with its source and an amount handlers may change; cancelable.
package net.minecraftforge.event.entity.living;

@net.minecraftforge.eventbus.api.Cancelable
public class LivingHurtEvent extends net.minecraftforge.eventbus.api.Event {
    private net.minecraft.world.entity.LivingEntity entity;
    private net.minecraft.world.damagesource.DamageSource source;
    private float amount;
    public LivingHurtEvent() {}
    public LivingHurtEvent(java.lang.Object a0, net.minecraft.world.damagesource.DamageSource a1, float a2) { entity = (net.minecraft.world.entity.LivingEntity) a0; source = a1; amount = a2; }
    public net.minecraft.world.entity.LivingEntity getEntity() { return entity; }
    public net.minecraft.world.damagesource.DamageSource getSource() { return source; }
    public float getAmount() { return amount; }
    public void setAmount(float a0) { amount = a0; }
    public void setCanceled(boolean a0) { super.setCanceled(a0); }
    public boolean isCanceled() { return super.isCanceled(); }
}
