// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.stats;

public class Stats {
    public static net.minecraft.stats.StatType<net.minecraft.world.item.Item> f_12982_ = null;
    public Stats() {}
}
