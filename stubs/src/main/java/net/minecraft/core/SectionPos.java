// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.core;

public class SectionPos {
    public SectionPos() {}
    /** blockToSectionCoord: the section (chunk) coordinate of a block coordinate, rounded down. */
    public static int m_123171_(int a0) { return a0 >> 4; }
    public static net.minecraft.core.SectionPos m_235861_(net.minecraft.server.level.ServerPlayer a0) { return null; }
    public long m_123252_() { return 0L; }
}
