// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package com.mojang.serialization;

public class Codec<T> {
    public static java.lang.Object STRING = null;
    public static java.lang.Object INT = null;
    public static java.lang.Object FLOAT = null;
    public static java.lang.Object DOUBLE = null;
    public static java.lang.Object LONG = null;
    public static java.lang.Object BOOL = null;
    public Codec() {}
    public static com.mojang.serialization.Codec<net.minecraft.world.level.levelgen.placement.PlacementFilter> unit(java.util.function.Supplier a0) { return null; }
}
