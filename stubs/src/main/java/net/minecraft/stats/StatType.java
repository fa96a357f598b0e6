// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.stats;

public class StatType<T> {
    public StatType() {}
    public net.minecraft.stats.Stat<T> m_12902_(T a0) { return null; }
}
