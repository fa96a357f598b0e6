// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item.enchantment;

public class EnchantmentInstance {
    public net.minecraft.world.item.enchantment.Enchantment f_44947_;
    public int f_44948_;
    public EnchantmentInstance() {}
    public EnchantmentInstance(net.minecraft.world.item.enchantment.Enchantment a0, int a1) { f_44947_ = a0; f_44948_ = a1; }
}
