// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity.living;

public class LivingEquipmentChangeEvent extends net.minecraftforge.eventbus.api.Event {
    private net.minecraft.world.entity.LivingEntity entity;
    private net.minecraft.world.entity.EquipmentSlot slot;
    private net.minecraft.world.item.ItemStack from, to;
    public LivingEquipmentChangeEvent() {}
    public LivingEquipmentChangeEvent(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.entity.EquipmentSlot slot, net.minecraft.world.item.ItemStack from, net.minecraft.world.item.ItemStack to) { this.entity = entity; this.slot = slot; this.from = from; this.to = to; }
    public net.minecraft.world.entity.EquipmentSlot getSlot() { return slot; }
    public net.minecraft.world.entity.LivingEntity getEntity() { return entity; }
    public net.minecraft.world.item.ItemStack getFrom() { return from; }
    public net.minecraft.world.item.ItemStack getTo() { return to; }
}
