// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.stats;

public class Stats {
    /** ITEM_USED: the items a player used. */
    public static net.minecraft.stats.StatType<net.minecraft.world.item.Item> f_12982_ = new StatType<>();
    public Stats() {}
}
