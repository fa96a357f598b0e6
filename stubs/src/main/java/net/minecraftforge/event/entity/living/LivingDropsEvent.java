// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity.living;

@net.minecraftforge.eventbus.api.Cancelable
public class LivingDropsEvent extends net.minecraftforge.eventbus.api.Event {
    public LivingDropsEvent() {}
    private net.minecraft.world.entity.LivingEntity entity;
    private net.minecraft.world.damagesource.DamageSource source;
    private java.util.List<net.minecraft.world.entity.item.ItemEntity> drops;
    /** The drops of a dying entity, which handlers may change (or cancel, and nothing falls). */
    public LivingDropsEvent(net.minecraft.world.entity.LivingEntity a0, net.minecraft.world.damagesource.DamageSource a1, java.util.List<net.minecraft.world.entity.item.ItemEntity> a2) { entity = a0; source = a1; drops = a2; }
    public net.minecraft.world.entity.LivingEntity getEntity() { return entity; }
    public net.minecraft.world.damagesource.DamageSource getSource() { return source; }
    public java.util.List<net.minecraft.world.entity.item.ItemEntity> getDrops() { return drops; }
}
