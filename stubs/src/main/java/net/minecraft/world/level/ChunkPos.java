// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level;

public class ChunkPos {
    public int f_45578_;
    public int f_45579_;
    public ChunkPos() {}
    public ChunkPos(int a0, int a1) {}
    public ChunkPos(java.lang.Object a0) {}
    public long m_45588_() { return 0L; }
    public static long m_45589_(int a0, int a1) { return 0L; }

    public static long m_151388_(net.minecraft.core.BlockPos a0) { return 0L; }
    public static int m_45592_(long a0) { return 0; }
    public static int m_45602_(long a0) { return 0; }
    public int m_45604_() { return 0; }
    public int m_45605_() { return 0; }
    public int m_151390_() { return 0; }
    public int m_151393_() { return 0; }
}
