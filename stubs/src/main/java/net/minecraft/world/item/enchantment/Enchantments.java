// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: the host's enchantments the mod names, each a distinct enchantment (registered under its game id by host.VanillaEntries).
package net.minecraft.world.item.enchantment;

public class Enchantments {
    public static net.minecraft.world.item.enchantment.Enchantment f_44975_ = new Enchantment() {};
    public static net.minecraft.world.item.enchantment.Enchantment f_44977_ = new Enchantment() {};
    public static net.minecraft.world.item.enchantment.Enchantment f_44965_ = new Enchantment() {};
    public static net.minecraft.world.item.enchantment.Enchantment f_44962_ = new Enchantment() {};
    public static net.minecraft.world.item.enchantment.Enchantment f_44980_ = new Enchantment() {};
    public static net.minecraft.world.item.enchantment.Enchantment f_44981_ = new Enchantment() {};
    public static net.minecraft.world.item.enchantment.Enchantment f_44982_ = new Enchantment() {};
    public static net.minecraft.world.item.enchantment.Enchantment f_44986_ = new Enchantment() {};
    public Enchantments() {}
}
