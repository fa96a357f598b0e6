// Stand-in for Minecraft's BlockPos (host class; no registry serves Minecraft): integer block coordinates, with
// their arithmetic. North is -z, east +x (as the mod's comments say); a position packs into a long as
// x (26 bits), z (26 bits), y (12 bits).
package net.minecraft.core;

public class BlockPos extends net.minecraft.core.Vec3i {
    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** A position with y truncated to a whole number. */
    public BlockPos(int a0, double a1, int a2) { this(a0, (int) a1, a2); }

    protected BlockPos() { this(0, 0, 0); }

    /** The origin. */
    public static net.minecraft.core.BlockPos f_121853_ = new BlockPos(0, 0, 0);

    /** getX */
    public int m_123341_() { return x; }

    /** getY */
    public int m_123342_() { return y; }

    /** getZ */
    public int m_123343_() { return z; }


    @Override
    public String toString() {
        return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
    }

    private static final int XZ_BITS = 26, Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1, Y_MASK = (1L << Y_BITS) - 1;

    /** The packed long of the coordinates, and back. */
    public static long m_121882_(int a0, int a1, int a2) {
        return ((a0 & XZ_MASK) << (XZ_BITS + Y_BITS)) | ((a2 & XZ_MASK) << Y_BITS) | (a1 & Y_MASK);
    }
    public static int m_121983_(long a0) { return (int) (a0 << 64 - XZ_BITS - XZ_BITS - Y_BITS >> 64 - XZ_BITS); }
    public static int m_122008_(long a0) { return (int) (a0 << 64 - Y_BITS >> 64 - Y_BITS); }
    public static int m_122015_(long a0) { return (int) (a0 << 64 - XZ_BITS - Y_BITS >> 64 - XZ_BITS); }
    public static net.minecraft.core.BlockPos m_122022_(long a0) { return new BlockPos(m_121983_(a0), m_122008_(a0), m_122015_(a0)); }
    public static net.minecraft.core.BlockPos of(long a0) { return m_122022_(a0); }
    public long m_121878_() { return m_121882_(m_123341_(), m_123342_(), m_123343_()); }

    /** The block holding the point. */
    public static net.minecraft.core.BlockPos m_274561_(double a0, double a1, double a2) { return new BlockPos((int) Math.floor(a0), (int) Math.floor(a1), (int) Math.floor(a2)); }
    public static net.minecraft.core.BlockPos m_274446_(net.minecraft.world.phys.Vec3 a0) { return m_274561_(a0.f_82479_, a0.f_82480_, a0.f_82481_); }

    /** This position as an unchanging one (a copy when this one is mutable). */
    public net.minecraft.core.BlockPos m_7949_() { return this; }
    /** A mutable copy. */
    public net.minecraft.core.BlockPos.MutableBlockPos m_122032_() { return new MutableBlockPos(m_123341_(), m_123342_(), m_123343_()); }

    /** Offsets. */
    public net.minecraft.core.BlockPos m_7918_(int a0, int a1, int a2) {
        return a0 == 0 && a1 == 0 && a2 == 0 ? this : new BlockPos(m_123341_() + a0, m_123342_() + a1, m_123343_() + a2);
    }
    public net.minecraft.core.BlockPos m_121955_(net.minecraft.core.BlockPos a0) { return m_7918_(a0.m_123341_(), a0.m_123342_(), a0.m_123343_()); }
    public net.minecraft.core.BlockPos m_121996_(net.minecraft.core.BlockPos a0) { return m_7918_(-a0.m_123341_(), -a0.m_123342_(), -a0.m_123343_()); }
    /** The position with y replaced. */
    public BlockPos m_175288_(int a0) { return new BlockPos(m_123341_(), a0, m_123343_()); }

    /** Neighbours: above, below (n blocks), north, south, east, west. */
    public net.minecraft.core.BlockPos m_7494_() { return m_6630_(1); }
    public net.minecraft.core.BlockPos m_6630_(int a0) { return m_7918_(0, a0, 0); }
    public net.minecraft.core.BlockPos m_7495_() { return m_7918_(0, -1, 0); }
    public net.minecraft.core.BlockPos m_6625_(java.lang.Object a0) { return m_7918_(0, -((Number) a0).intValue(), 0); }
    public net.minecraft.core.BlockPos m_122012_() { return m_122013_(1); }
    public net.minecraft.core.BlockPos m_122013_(int a0) { return m_7918_(0, 0, -a0); }
    public net.minecraft.core.BlockPos m_122020_(int a0) { return m_7918_(0, 0, a0); }
    public net.minecraft.core.BlockPos m_122029_() { return m_122030_(1); }
    public net.minecraft.core.BlockPos m_122030_(int a0) { return m_7918_(a0, 0, 0); }
    public net.minecraft.core.BlockPos m_122025_(int a0) { return m_7918_(-a0, 0, 0); }
    /** The neighbour in a direction, or n blocks that way. */
    public net.minecraft.core.BlockPos m_121945_(java.lang.Object a0) { return m_5484_(a0, 1); }
    public net.minecraft.core.BlockPos m_5484_(java.lang.Object a0, java.lang.Object a1) {
        net.minecraft.core.Direction d = (net.minecraft.core.Direction) a0;
        int n = ((Number) a1).intValue();
        return m_7918_(d.m_122429_() * n, (int) d.m_122430_() * n, d.m_122431_() * n);
    }

    /** The centre of the block. */
    public net.minecraft.world.phys.Vec3 m_252807_() { return new net.minecraft.world.phys.Vec3(m_123341_() + 0.5, m_123342_() + 0.5, m_123343_() + 0.5); }
    /** "x, y, z" */
    public java.lang.String m_123344_() { return m_123341_() + ", " + m_123342_() + ", " + m_123343_(); }
    /** Squared distance to another position. */
    public double m_123331_(java.lang.Object a0) {
        net.minecraft.core.Vec3i o = (net.minecraft.core.Vec3i) a0;
        double dx = m_123341_() - o.m_123341_(), dy = m_123342_() - o.m_123342_(), dz = m_123343_() - o.m_123343_();
        return dx * dx + dy * dy + dz * dz;
    }
    /** Whether the other position is nearer than the distance. */
    public boolean m_123314_(net.minecraft.core.BlockPos a0, double a1) { return m_123331_(a0) < a1 * a1; }
    /** Distance along the axes added up. */
    public int m_123333_(net.minecraft.core.BlockPos a0) {
        return Math.abs(m_123341_() - a0.m_123341_()) + Math.abs(m_123342_() - a0.m_123342_()) + Math.abs(m_123343_() - a0.m_123343_());
    }
    /** Squared distance from the block's centre to the point. */
    public double distToCenterSqr(double a0, int a1, double a2) {
        double dx = m_123341_() + 0.5 - a0, dy = m_123342_() + 0.5 - a1, dz = m_123343_() + 0.5 - a2;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Every position in the box between the corners, both included. */
    public static java.util.List<net.minecraft.core.BlockPos> m_121976_(int a0, int a1, int a2, int a3, int a4, int a5) {
        java.util.List<net.minecraft.core.BlockPos> out = new java.util.ArrayList<>();
        for (int y = Math.min(a1, a4); y <= Math.max(a1, a4); y++)
            for (int z = Math.min(a2, a5); z <= Math.max(a2, a5); z++)
                for (int x = Math.min(a0, a3); x <= Math.max(a0, a3); x++) out.add(new BlockPos(x, y, z));
        return out;
    }
    public static java.util.List<net.minecraft.core.BlockPos> m_121940_(net.minecraft.core.BlockPos a0, net.minecraft.core.BlockPos a1) {
        return m_121976_(a0.m_123341_(), a0.m_123342_(), a0.m_123343_(), a1.m_123341_(), a1.m_123342_(), a1.m_123343_());
    }

    /** A position that can be moved in place. */
    public static class MutableBlockPos extends net.minecraft.core.BlockPos {
        public MutableBlockPos() {}
        public MutableBlockPos(int a0, int a1, int a2) { super(a0, a1, a2); }
        /** Sets the coordinates (whole, or the blocks holding the point); sets y. */
        public net.minecraft.core.BlockPos.MutableBlockPos m_122178_(int a0, int a1, int a2) {
            x = a0;
            y = a1;
            z = a2;
            return this;
        }
        public net.minecraft.core.BlockPos.MutableBlockPos m_122169_(double a0, double a1, double a2) { return m_122178_((int) Math.floor(a0), (int) Math.floor(a1), (int) Math.floor(a2)); }
        public void m_142448_(int a0) { y = a0; }
        /** Moves by the offset. */
        public net.minecraft.core.BlockPos.MutableBlockPos m_122184_(int a0, int a1, int a2) { return m_122178_(x + a0, y + a1, z + a2); }
        /** An unchanging copy. */
        public net.minecraft.core.BlockPos m_7949_() { return new BlockPos(x, y, z); }
        /** Neighbours and offsets are new unchanging positions. */
        public net.minecraft.core.BlockPos m_7918_(int a0, int a1, int a2) { return new BlockPos(x + a0, y + a1, z + a2); }
        /* members written from the mod's callers */
        /* end of members written from callers */
    }
    /* members written from the mod's callers */
    /* end of members written from callers */
}
