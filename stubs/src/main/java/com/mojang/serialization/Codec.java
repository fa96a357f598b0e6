// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package com.mojang.serialization;

public class Codec<T> {
    public static com.mojang.serialization.Codec<java.lang.String> STRING = null;
    public static com.mojang.serialization.Codec<java.lang.Integer> INT = null;
    public static com.mojang.serialization.Codec<java.lang.Float> FLOAT = null;
    public static com.mojang.serialization.Codec<java.lang.Double> DOUBLE = null;
    public static com.mojang.serialization.Codec<java.lang.Long> LONG = null;
    public static com.mojang.serialization.Codec<java.lang.Boolean> BOOL = null;
    public Codec() {}
    public static <A> com.mojang.serialization.Codec<A> unit(java.util.function.Supplier<A> a0) { return null; }
    public com.mojang.serialization.MapCodec<T> fieldOf(java.lang.String a0) { return null; }
    public com.mojang.serialization.MapCodec<T> optionalFieldOf(java.lang.String a0, T a1) { return null; }
}
