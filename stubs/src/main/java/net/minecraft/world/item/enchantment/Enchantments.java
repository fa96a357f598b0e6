// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item.enchantment;

public class Enchantments {
    public static net.minecraft.world.item.enchantment.Enchantment f_44975_ = null;
    public static net.minecraft.world.item.enchantment.Enchantment f_44977_ = null;
    public static net.minecraft.world.item.enchantment.Enchantment f_44965_ = null;
    public static net.minecraft.world.item.enchantment.Enchantment f_44962_ = null;
    public static net.minecraft.world.item.enchantment.Enchantment f_44980_ = null;
    public static net.minecraft.world.item.enchantment.Enchantment f_44981_ = null;
    public static net.minecraft.world.item.enchantment.Enchantment f_44982_ = null;
    public static net.minecraft.world.item.enchantment.Enchantment f_44986_ = null;
    public Enchantments() {}
}
