// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item;

public class EnchantedBookItem {
    public EnchantedBookItem() {}
    public static void m_41153_(net.minecraft.world.item.ItemStack a0, net.minecraft.world.item.enchantment.EnchantmentInstance a1) {}
}
