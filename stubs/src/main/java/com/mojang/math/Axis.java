// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package com.mojang.math;

public class Axis {
    public static com.mojang.math.Axis f_252529_ = new Axis(1, 0, 0);
    public static com.mojang.math.Axis f_252403_ = new Axis(0, 0, 1);
    public static com.mojang.math.Axis f_252436_ = new Axis(0, 1, 0);
    private final org.joml.Vector3f axis;
    private Axis(float x, float y, float z) { axis = new org.joml.Vector3f(x, y, z); }
    /** The rotation by that many degrees about this axis. */
    public org.joml.Quaternionf m_252977_(float a0) { return m_252961_(a0 * (float) (Math.PI / 180)); }
    /** The rotation by that many radians about this axis. */
    public org.joml.Quaternionf m_252961_(float a0) { return new org.joml.Quaternionf().rotationAxis(a0, axis); }
}
