// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity.living;

public class LivingEquipmentChangeEvent extends net.minecraftforge.eventbus.api.Event {
    public LivingEquipmentChangeEvent() {}
    public net.minecraft.world.entity.EquipmentSlot getSlot() { return null; }
    public net.minecraft.world.entity.LivingEntity getEntity() { return null; }
    public net.minecraft.world.item.ItemStack getFrom() { return null; }
    public net.minecraft.world.item.ItemStack getTo() { return null; }
}
