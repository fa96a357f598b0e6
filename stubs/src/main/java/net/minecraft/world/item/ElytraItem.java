// Stand-in for Minecraft's ElytraItem (host class; no registry serves Minecraft): wings worn on the chest; they let the wearer glide
// while they are short of broken, and wear one point every second of a glide.
package net.minecraft.world.item;

public class ElytraItem extends net.minecraft.world.item.Item {
    public ElytraItem() {}
    public ElytraItem(net.minecraft.world.item.Item.Properties a0) { super(a0); }
    /** isFlyEnabled: short of its last point of durability. */
    public static boolean m_41140_(net.minecraft.world.item.ItemStack a0) { return a0.m_41773_() < a0.m_41776_() - 1; }
    public boolean canElytraFly(net.minecraft.world.item.ItemStack a0, net.minecraft.world.entity.LivingEntity a1) { return m_41140_(a0); }
    public boolean elytraFlightTick(net.minecraft.world.item.ItemStack a0, net.minecraft.world.entity.LivingEntity a1, int a2) {
        if (!a1.m_9236_().m_5776_() && (a2 + 1) % 20 == 0) a0.m_41622_(1, a1, e -> e.m_21166_(net.minecraft.world.entity.EquipmentSlot.CHEST));
        return true;
    }
}
