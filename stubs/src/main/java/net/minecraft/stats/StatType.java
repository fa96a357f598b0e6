// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.stats;

public class StatType<T> {
    public StatType() {}
    /** get: the statistic of this kind for the value. */
    public net.minecraft.stats.Stat<T> m_12902_(T a0) { return new net.minecraft.stats.Stat<>(); }
}
