// Stand-in for DataFixerUpper's MapCodec (host library; no registry serves it): a plain map codec that hands out its codec.
package com.mojang.serialization;

public class MapCodec<T> {
    private final Codec<T> codec;

    public MapCodec() { this(new Codec<>()); }

    MapCodec(Codec<T> codec) { this.codec = codec; }

    /** The codec of this map codec; the same object on every call. */
    public Codec<T> codec() { return codec; }

    /** This field of a record, read with {@code getter}. */
    public <O> com.mojang.serialization.codecs.RecordCodecBuilder<O, T> forGetter(java.util.function.Function<O, T> getter) {
        return new com.mojang.serialization.codecs.RecordCodecBuilder<>();
    }
    /* members written from the mod's callers */
    /* end of members written from callers */
}
