// Stand-in for Minecraft's BlockPos (host class; no registry serves Minecraft): integer block coordinates.
package net.minecraft.core;

public class BlockPos extends net.minecraft.core.Vec3i {
    private final int x;
    private final int y;
    private final int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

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
    /* members written from the mod's callers */
    public static net.minecraft.core.BlockPos f_121853_;
    public static java.lang.Object ZERO;
    public BlockPos(int a0, double a1, int a2) { this((int) 0, (int) 0, (int) 0); }
    protected BlockPos() { this((int) 0, (int) 0, (int) 0); }
    public net.minecraft.core.BlockPos m_7494_() { return null; }
    public net.minecraft.core.BlockPos m_7495_() { return null; }
    public long m_121878_() { return 0L; }
    public net.minecraft.core.BlockPos m_7949_() { return null; }
    public static net.minecraft.core.BlockPos m_274446_(net.minecraft.world.phys.Vec3 a0) { return null; }
    public static net.minecraft.core.BlockPos m_274561_(double a0, double a1, double a2) { return null; }
    public net.minecraft.core.BlockPos m_7918_(int a0, int a1, int a2) { return null; }
    public net.minecraft.core.BlockPos m_121996_(net.minecraft.core.BlockPos a0) { return null; }
    public java.lang.String m_123344_() { return null; }
    public double m_123331_(java.lang.Object a0) { return 0.0; }
    public static net.minecraft.core.BlockPos m_122022_(long a0) { return null; }
    public static int m_121983_(long a0) { return 0; }
    public static int m_122008_(long a0) { return 0; }
    public static int m_122015_(long a0) { return 0; }
    public int m_123333_(net.minecraft.core.BlockPos a0) { return 0; }
    public net.minecraft.core.BlockPos m_6630_(int a0) { return null; }
    public net.minecraft.core.BlockPos m_6625_(java.lang.Object a0) { return null; }
    public static long m_121882_(int a0, int a1, int a2) { return 0L; }
    public net.minecraft.core.BlockPos m_122012_() { return null; }
    public int getY() { return 0; }
    public net.minecraft.core.BlockPos below() { return null; }
    public int getX() { return 0; }
    public int getZ() { return 0; }
    public net.minecraft.core.BlockPos m_122030_(int a0) { return null; }
    public net.minecraft.core.BlockPos m_122013_(int a0) { return null; }
    public net.minecraft.core.BlockPos m_122025_(int a0) { return null; }
    public net.minecraft.core.BlockPos m_122020_(int a0) { return null; }
    public net.minecraft.core.BlockPos m_122029_() { return null; }
    public net.minecraft.world.phys.Vec3 m_252807_() { return null; }
    public static java.util.List<net.minecraft.core.BlockPos> m_121976_(int a0, int a1, int a2, int a3, int a4, int a5) { return null; }
    public static java.util.List<net.minecraft.core.BlockPos> betweenClosed(int a0, int a1, int a2, int a3, int a4, int a5) { return null; }
    public java.lang.Object offset(int a0, int a1, int a2) { return null; }
    public long asLong() { return 0L; }
    public static net.minecraft.core.BlockPos of(long a0) { return null; }
    public net.minecraft.core.BlockPos m_121955_(net.minecraft.core.BlockPos a0) { return null; }
    public static java.util.List<net.minecraft.core.BlockPos> m_121940_(net.minecraft.core.BlockPos a0, net.minecraft.core.BlockPos a1) { return null; }
    public net.minecraft.core.BlockPos m_121945_(java.lang.Object a0) { return null; }
    public net.minecraft.core.BlockPos m_5484_(java.lang.Object a0, java.lang.Object a1) { return null; }
    public double distToCenterSqr(double a0, int a1, double a2) { return 0.0; }
    public net.minecraft.core.BlockPos relative(net.minecraft.core.Direction a0, int a1) { return null; }
    public net.minecraft.core.BlockPos.MutableBlockPos m_122032_() { return null; }
    public boolean m_123314_(net.minecraft.core.BlockPos a0, double a1) { return false; }
    public static java.util.List<net.minecraft.core.BlockPos> betweenClosed(java.lang.Object a0, java.lang.Object a1) { return null; }
    public net.minecraft.core.BlockPos m_175288_(int a0) { return null; }
    public static class MutableBlockPos extends net.minecraft.core.BlockPos {
        public MutableBlockPos() {}
        public MutableBlockPos(int a0, int a1, int a2) {}
        public net.minecraft.core.BlockPos.MutableBlockPos m_122178_(int a0, int a1, int a2) { return null; }
        public net.minecraft.core.BlockPos m_7949_() { return null; }
        public net.minecraft.core.BlockPos m_7495_() { return null; }
        public net.minecraft.core.BlockPos.MutableBlockPos m_122032_() { return null; }
        public net.minecraft.core.BlockPos.MutableBlockPos m_122169_(double a0, double a1, double a2) { return null; }
        public int m_123341_() { return 0; }
        public int m_123343_() { return 0; }
        public int m_123342_() { return 0; }
        public net.minecraft.core.BlockPos.MutableBlockPos m_122184_(int a0, int a1, int a2) { return null; }
        public net.minecraft.core.BlockPos m_7494_() { return null; }
        public void m_142448_(int a0) {}
        public net.minecraft.core.BlockPos m_6630_(int a0) { return null; }
        public net.minecraft.core.BlockPos m_121945_(java.lang.Object a0) { return null; }
        public long m_121878_() { return 0L; }
    }
    /* end of members written from callers */
}
