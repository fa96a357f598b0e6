// Stand-in for DataFixerUpper's MapCodec (host library; no registry serves it): a plain map codec that hands out its codec; a field's codec
// reads its field from a JSON object.
package com.mojang.serialization;

public class MapCodec<T> {
    private final Codec<T> codec;
    private final java.lang.String name;
    private final T defaultValue;
    private final boolean required;

    public MapCodec() { this(new Codec<>(), null, null, false); }

    /** The field {@code name} of {@code codec}'s type; a missing optional field takes {@code defaultValue}. */
    MapCodec(Codec<T> codec, java.lang.String name, T defaultValue, boolean required) {
        this.codec = codec;
        this.name = name;
        this.defaultValue = defaultValue;
        this.required = required;
    }

    /** The codec of this map codec; the same object on every call. */
    public Codec<T> codec() { return codec; }

    /** This field of a record, read with {@code getter}. */
    public <O> com.mojang.serialization.codecs.RecordCodecBuilder<O, T> forGetter(java.util.function.Function<O, T> getter) {
        return new com.mojang.serialization.codecs.RecordCodecBuilder<>((json, lookups) -> {
            if (json.has(name)) return codec.read(json.get(name), lookups);
            if (required) throw new IllegalArgumentException("No key " + name + " in " + json);
            return defaultValue;
        });
    }
    /* members written from the mod's callers */
    /* end of members written from callers */
}
