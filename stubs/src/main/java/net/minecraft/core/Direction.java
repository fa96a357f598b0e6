// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.core;

public enum Direction {
    NORTH, SOUTH, EAST, DOWN, WEST, UP;
    public net.minecraft.core.Direction m_122424_() { return null; }
    public static net.minecraft.core.Direction m_122376_(int a0) { return null; }
    public int m_122429_() { return 0; }
    public int m_122431_() { return 0; }
    public float m_122435_() { return 0.0F; }
    public double m_122430_() { return 0.0; }
    public net.minecraft.core.Direction m_122427_() { return null; }
    public net.minecraft.core.Direction.Axis m_122434_() { return null; }
    public static net.minecraft.core.Direction m_122364_(double a0) { return null; }
    public java.lang.Object m_122421_() { return null; }
    public net.minecraft.core.Direction.Axis getAxis() { return null; }
    public int getStepX() { return 0; }
    public int getStepZ() { return 0; }
    public static java.lang.Object m_122372_(float a0, float a1, float a2) { return null; }
    public int m_122416_() { return 0; }
    public static net.minecraft.core.Direction m_122407_(int a0) { return null; }

    public int m_122411_() { return 0; }
    public java.lang.Enum next() { return null; }
    public net.minecraft.core.Direction getOpposite() { return null; }
    public net.minecraft.core.Direction m_61486_() { return null; }
    public static java.lang.Object m_122366_(java.lang.Object a0, int a1, java.lang.Object a2) { return null; }
    public static class Plane {
        public static java.util.List<net.minecraft.core.Direction> HORIZONTAL = null;
        public Plane() {}
    }
    public static enum Axis {
        Y, Z, X;
        public boolean m_122479_() { return false; }
    }
    public static class AxisDirection {
        public static java.lang.Object POSITIVE = null;
        public AxisDirection() {}
    }
}
