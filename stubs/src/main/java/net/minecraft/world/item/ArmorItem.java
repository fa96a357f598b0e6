// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item;

public class ArmorItem extends net.minecraft.world.item.Item {
    private final net.minecraft.world.item.ArmorMaterial material;
    private final net.minecraft.world.item.ArmorItem.Type type;
    public ArmorItem(net.minecraft.world.item.ArmorMaterial a0, net.minecraft.world.item.ArmorItem.Type a1, net.minecraft.world.item.Item.Properties a2) { super(a2); material = a0; type = a1; }
    public net.minecraft.world.item.ArmorMaterial m_40401_() { return material; }
    public int m_40404_() { return 0; }
    public net.minecraft.world.entity.EquipmentSlot m_40402_() { return null; }
    /** The armour piece's type, as made. */
    public net.minecraft.world.item.ArmorItem.Type m_266204_() { return type; }
    public boolean isDamageable(net.minecraft.world.item.ItemStack a0) { return false; }
    public boolean canEquip(net.minecraft.world.item.ItemStack a0, net.minecraft.world.entity.EquipmentSlot a1, net.minecraft.world.entity.Entity a2) { return false; }
    public int getEnchantmentLevel(net.minecraft.world.item.ItemStack a0, net.minecraft.world.item.enchantment.Enchantment a1) { return 0; }
    public java.util.Map<net.minecraft.world.item.enchantment.Enchantment, java.lang.Integer> getAllEnchantments(net.minecraft.world.item.ItemStack a0) { return null; }
    public void m_7373_(net.minecraft.world.item.ItemStack a0, net.minecraft.world.level.Level a1, java.util.List<net.minecraft.network.chat.Component> a2, net.minecraft.world.item.TooltipFlag a3) {}
    public float m_40405_() { return 0.0F; }
    public static enum Type {
        CHESTPLATE, HELMET, LEGGINGS, BOOTS;
    }
}
