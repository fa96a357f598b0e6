// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item.enchantment;

public class EnchantmentHelper {
    public EnchantmentHelper() {}
    /** getEnchantments: none, as no stack here is enchanted. */
    public static java.util.Map<net.minecraft.world.item.enchantment.Enchantment, java.lang.Integer> m_44831_(net.minecraft.world.item.ItemStack a0) { return new java.util.LinkedHashMap<>(); }
    public static float m_44894_(java.lang.Object a0) { return 0.0F; }
}
