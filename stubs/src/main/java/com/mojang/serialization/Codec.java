// Stand-in for DataFixerUpper's Codec (host library; no registry serves it): a plain codec object; nothing is encoded or decoded.
package com.mojang.serialization;

public class Codec<T> {
    public static final Codec<java.lang.String> STRING = new Codec<>();
    public static final Codec<java.lang.Integer> INT = new Codec<>();
    public static final Codec<java.lang.Float> FLOAT = new Codec<>();
    public static final Codec<java.lang.Double> DOUBLE = new Codec<>();
    public static final Codec<java.lang.Long> LONG = new Codec<>();
    public static final Codec<java.lang.Boolean> BOOL = new Codec<>();

    public Codec() {}

    /** A codec of one constant value. */
    public static <A> Codec<A> unit(java.util.function.Supplier<A> value) { return new Codec<>(); }

    /** A required field of this type. */
    public MapCodec<T> fieldOf(java.lang.String name) { return new MapCodec<>(this); }

    /** An optional field of this type with its default. */
    public MapCodec<T> optionalFieldOf(java.lang.String name, T defaultValue) { return new MapCodec<>(this); }
    /* members written from the mod's callers */
    /* end of members written from callers */
}
