// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD;
    /** getId: 0 for peaceful up to 3 for hard. */
    public int m_19028_() { return ordinal(); }
}
