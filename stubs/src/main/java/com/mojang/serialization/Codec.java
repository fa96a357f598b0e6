// Stand-in for DataFixerUpper's Codec (host library; no registry serves it): a plain codec object; nothing is encoded, and only the
// host reads (decodes) a value from JSON: a primitive, a unit, or a record's fields.
package com.mojang.serialization;

public class Codec<T> {
    public static final Codec<java.lang.String> STRING = new Codec<>((json, lookups) -> json.getAsString());
    public static final Codec<java.lang.Integer> INT = new Codec<>((json, lookups) -> json.getAsInt());
    public static final Codec<java.lang.Float> FLOAT = new Codec<>((json, lookups) -> json.getAsFloat());
    public static final Codec<java.lang.Double> DOUBLE = new Codec<>((json, lookups) -> json.getAsDouble());
    public static final Codec<java.lang.Long> LONG = new Codec<>((json, lookups) -> json.getAsLong());
    public static final Codec<java.lang.Boolean> BOOL = new Codec<>((json, lookups) -> json.getAsBoolean());

    // How a value is read from JSON; lookups hands out a registry's entries by the registry's key (what RegistryOps carries).
    private final java.util.function.BiFunction<com.google.gson.JsonElement, java.util.function.Function<Object, Object>, T> reader;

    public Codec() { this((json, lookups) -> { throw new UnsupportedOperationException("this stand-in codec reads nothing"); }); }

    /** A codec that reads its value with {@code reader}. */
    public Codec(java.util.function.BiFunction<com.google.gson.JsonElement, java.util.function.Function<Object, Object>, T> reader) { this.reader = reader; }

    /** A codec of one constant value. */
    public static <A> Codec<A> unit(java.util.function.Supplier<A> value) { return new Codec<>((json, lookups) -> value.get()); }

    /** Reads a value from JSON (the host's decoding); registry lookup fields take their entries from {@code lookups}. */
    public T read(com.google.gson.JsonElement json, java.util.function.Function<Object, Object> lookups) { return reader.apply(json, lookups); }

    /** A required field of this type. */
    public MapCodec<T> fieldOf(java.lang.String name) { return new MapCodec<>(this, name, null, true); }

    /** An optional field of this type with its default. */
    public MapCodec<T> optionalFieldOf(java.lang.String name, T defaultValue) { return new MapCodec<>(this, name, defaultValue, false); }
    /* members written from the mod's callers */
    /* end of members written from callers */
}
