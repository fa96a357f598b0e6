// Stand-in for Minecraft's Direction (host class; no registry serves Minecraft): the six directions. As the mod's
// comments have it: north is -z, south +z, east +x, west -x; a yaw of 0 faces south, and yaw grows toward west.
package net.minecraft.core;

public enum Direction {
    NORTH(0, 0, -1), SOUTH(0, 0, 1), EAST(1, 0, 0), DOWN(0, -1, 0), WEST(-1, 0, 0), UP(0, 1, 0);

    private final int x;
    private final int y;
    private final int z;

    Direction(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The horizontal directions clockwise seen from above, from north; their index is the 2D data value. */
    private static final Direction[] CLOCKWISE = { NORTH, EAST, SOUTH, WEST };
    /** The order of the 3D data value. */
    private static final Direction[] BY_3D = { DOWN, UP, NORTH, SOUTH, WEST, EAST };

    /** The opposite direction. */
    public net.minecraft.core.Direction m_122424_() {
        return switch (this) {
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case EAST -> WEST;
            case WEST -> EAST;
            case UP -> DOWN;
            case DOWN -> UP;
        };
    }
    /** The step along x, y, z. */
    public int m_122429_() { return x; }
    public double m_122430_() { return y; }
    public int m_122431_() { return z; }
    /** The unit vector of the direction. */
    public net.minecraft.core.Vec3i m_122436_() { return new Vec3i(x, y, z); }
    /** The yaw facing this way: south 0, west 90, north 180, east 270 (0 for up and down). */
    public float m_122435_() { return y != 0 ? 0.0F : (float) (((Math.toDegrees(Math.atan2(-x, z)) % 360.0) + 360.0) % 360.0); }
    /** The horizontal direction nearest the yaw in degrees. */
    public static net.minecraft.core.Direction m_122364_(double a0) {
        int i = (int) Math.floor(((a0 % 360.0 + 360.0) % 360.0) / 90.0 + 0.5) & 3;
        return new Direction[] { SOUTH, WEST, NORTH, EAST }[i];
    }
    /** The next horizontal direction clockwise seen from above (the right hand of one facing this way). */
    public net.minecraft.core.Direction m_122427_() {
        int i = m_122416_();
        return i < 0 ? this : CLOCKWISE[(i + 1) & 3];
    }
    /** The axis. */
    public net.minecraft.core.Direction.Axis m_122434_() { return x != 0 ? Axis.X : y != 0 ? Axis.Y : Axis.Z; }
    /** Whether the direction points along its axis or against it. */
    public java.lang.Object m_122421_() { return x + y + z > 0 ? AxisDirection.POSITIVE : AxisDirection.NEGATIVE; }
    /** Index of a horizontal direction (-1 for up and down), and back. */
    public int m_122416_() { return java.util.Arrays.asList(CLOCKWISE).indexOf(this); }
    public static net.minecraft.core.Direction m_122407_(int a0) { return CLOCKWISE[Math.floorMod(a0, 4)]; }
    /** Index among all six, and back. */
    public int m_122411_() { return java.util.Arrays.asList(BY_3D).indexOf(this); }
    public static net.minecraft.core.Direction m_122376_(int a0) { return BY_3D[Math.floorMod(a0, 6)]; }
    /** The direction nearest the vector. */
    public static java.lang.Object m_122372_(float a0, float a1, float a2) { return nearest(a0, a1, a2); }
    public static java.lang.Object m_122366_(java.lang.Object a0, int a1, java.lang.Object a2) { return nearest(((Number) a0).doubleValue(), a1, ((Number) a2).doubleValue()); }

    private static Direction nearest(double vx, double vy, double vz) {
        Direction best = NORTH;
        double bestDot = -Double.MAX_VALUE;
        for (Direction d : values()) {
            double dot = d.x * vx + d.y * vy + d.z * vz;
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }
    /* members written from the mod's callers */
    public java.lang.Enum next() { return null; }
    public net.minecraft.core.Direction m_61486_() { return null; }
    /* end of members written from callers */
    public static class Plane {
        /** The four horizontal directions, clockwise from north. */
        public static java.util.List<net.minecraft.core.Direction> HORIZONTAL = java.util.List.of(CLOCKWISE);
        public Plane() {}
        /* members written from the mod's callers */
        /* end of members written from callers */
    }
    public static enum Axis {
        Y, Z, X;
        /** Whether the axis lies in the ground plane. */
        public boolean m_122479_() { return this != Y; }
        /* members written from the mod's callers */
        /* end of members written from callers */
    }
    public static class AxisDirection {
        public static java.lang.Object POSITIVE = new AxisDirection();
        static final java.lang.Object NEGATIVE = new AxisDirection();
        public AxisDirection() {}
        /* members written from the mod's callers */
        /* end of members written from callers */
    }
}
