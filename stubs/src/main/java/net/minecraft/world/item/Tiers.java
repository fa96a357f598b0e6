// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item;

public class Tiers {
    public static net.minecraft.world.item.Tier WOOD = null;
    public static net.minecraft.world.item.Tier STONE = null;
    public static net.minecraft.world.item.Tier IRON = null;
    public static net.minecraft.world.item.Tier GOLD = null;
    public static net.minecraft.world.item.Tier DIAMOND = null;
    public static net.minecraft.world.item.Tier NETHERITE = null;
    public Tiers() {}
}
