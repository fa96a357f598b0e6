// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item.enchantment;

public class EnchantmentInstance {
    public EnchantmentInstance() {}
    public EnchantmentInstance(net.minecraft.world.item.enchantment.Enchantment a0, int a1) {}
}
