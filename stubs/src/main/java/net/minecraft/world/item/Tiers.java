// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: the host's tool tiers.
package net.minecraft.world.item;

public class Tiers {
    public static net.minecraft.world.item.Tier WOOD = new Tier(0, 59, 2.0F, 0.0F);
    public static net.minecraft.world.item.Tier STONE = new Tier(1, 131, 4.0F, 1.0F);
    public static net.minecraft.world.item.Tier IRON = new Tier(2, 250, 6.0F, 2.0F);
    public static net.minecraft.world.item.Tier GOLD = new Tier(0, 32, 12.0F, 0.0F);
    public static net.minecraft.world.item.Tier DIAMOND = new Tier(3, 1561, 8.0F, 3.0F);
    public static net.minecraft.world.item.Tier NETHERITE = new Tier(4, 2031, 9.0F, 4.0F);
    public Tiers() {}
}
