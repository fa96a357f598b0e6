// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package com.mojang.math;

public class Axis {
    public static java.lang.Object f_252529_ = null;
    public static java.lang.Object f_252403_ = null;
    public static java.lang.Object f_252436_ = null;
    public Axis() {}
}
