// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package com.mojang.math;

public class Axis {
    public static com.mojang.math.Axis f_252529_ = null;
    public static com.mojang.math.Axis f_252403_ = null;
    public static com.mojang.math.Axis f_252436_ = null;
    public Axis() {}
    public org.joml.Quaternionf m_252977_(float a0) { return null; }
    public org.joml.Quaternionf m_252961_(float a0) { return null; }
}
