// Stand-in for Minecraft's ChunkPos (host class; no registry serves Minecraft): the position of a 16x16 column of
// blocks; it packs into a long as x (low 32 bits) and z (high 32 bits).
package net.minecraft.world.level;

public class ChunkPos {
    public int f_45578_;
    public int f_45579_;

    public ChunkPos() {}

    public ChunkPos(int a0, int a1) {
        this.f_45578_ = a0;
        this.f_45579_ = a1;
    }

    /** The chunk of a block position, or of a packed chunk position. */
    public ChunkPos(java.lang.Object a0) {
        if (a0 instanceof net.minecraft.core.Vec3i p) {
            this.f_45578_ = p.m_123341_() >> 4;
            this.f_45579_ = p.m_123343_() >> 4;
        } else {
            long k = ((Number) a0).longValue();
            this.f_45578_ = m_45592_(k);
            this.f_45579_ = m_45602_(k);
        }
    }

    /** The packed long of this position, of a chunk's x and z, and of a block's chunk. */
    public long m_45588_() { return m_45589_(f_45578_, f_45579_); }
    public static long m_45589_(int a0, int a1) { return (a0 & 0xFFFFFFFFL) | ((a1 & 0xFFFFFFFFL) << 32); }
    public static long m_151388_(net.minecraft.core.BlockPos a0) { return m_45589_(a0.m_123341_() >> 4, a0.m_123343_() >> 4); }
    /** The x and z of a packed long. */
    public static int m_45592_(long a0) { return (int) a0; }
    public static int m_45602_(long a0) { return (int) (a0 >>> 32); }
    /** The lowest block x and z in the chunk. */
    public int m_45604_() { return f_45578_ << 4; }
    public int m_45605_() { return f_45579_ << 4; }
    /** The block x and z of the chunk's middle column. */
    public int m_151390_() { return (f_45578_ << 4) + 8; }
    public int m_151393_() { return (f_45579_ << 4) + 8; }

    @Override
    public boolean equals(Object o) { return o instanceof ChunkPos c && c.f_45578_ == f_45578_ && c.f_45579_ == f_45579_; }

    @Override
    public int hashCode() { return Long.hashCode(m_45588_()); }

    @Override
    public String toString() { return "[" + f_45578_ + ", " + f_45579_ + "]"; }
    /* members written from the mod's callers */
    /* end of members written from callers */
}
