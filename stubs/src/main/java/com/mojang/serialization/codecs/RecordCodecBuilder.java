// Stand-in for DataFixerUpper's RecordCodecBuilder (host library; no registry serves it): record codecs as plain objects; the builder
// function runs when the host reads a record from JSON: each field reads its value, and the record's constructor is applied to them.
package com.mojang.serialization.codecs;

public class RecordCodecBuilder<O, F> {
    // Reads this part from a record's JSON object; lookups hands out a registry's entries by the registry's key.
    private final java.util.function.BiFunction<com.google.gson.JsonObject, java.util.function.Function<Object, Object>, F> reader;

    public RecordCodecBuilder() { this((json, lookups) -> null); }

    /** A record part read with {@code reader}. */
    public RecordCodecBuilder(java.util.function.BiFunction<com.google.gson.JsonObject, java.util.function.Function<Object, Object>, F> reader) { this.reader = reader; }

    F read(com.google.gson.JsonObject json, java.util.function.Function<Object, Object> lookups) { return reader.apply(json, lookups); }

    /** A record codec built by {@code builder}. */
    public static <O> com.mojang.serialization.Codec<O> create(java.util.function.Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        return new com.mojang.serialization.Codec<>((json, lookups) -> builder.apply(new Instance<>()).read(json.getAsJsonObject(), lookups));
    }

    /** A record map codec built by {@code builder}. */
    public static <O> com.mojang.serialization.MapCodec<O> mapCodec(java.util.function.Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        return new com.mojang.serialization.MapCodec<>();
    }

    /** Groups fields and applies a constructor to them. */
    public static class Instance<O> {
        public Instance() {}
        public <T1, T2> P2<O, T1, T2> group(RecordCodecBuilder<O, T1> a0, RecordCodecBuilder<O, T2> a1) { return new P2<>(a0, a1); }
        public <T1, T2, T3> P3<O, T1, T2, T3> group(RecordCodecBuilder<O, T1> a0, RecordCodecBuilder<O, T2> a1, RecordCodecBuilder<O, T3> a2) { return new P3<>(a0, a1, a2); }
        public <T1, T2, T3, T4> P4<O, T1, T2, T3, T4> group(RecordCodecBuilder<O, T1> a0, RecordCodecBuilder<O, T2> a1, RecordCodecBuilder<O, T3> a2, RecordCodecBuilder<O, T4> a3) { return new P4<>(a0, a1, a2, a3); }
    }

    public record P2<O, T1, T2>(RecordCodecBuilder<O, T1> a0, RecordCodecBuilder<O, T2> a1) {
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, java.util.function.BiFunction<T1, T2, R> f) {
            return new RecordCodecBuilder<>((json, lookups) -> f.apply(a0.read(json, lookups), a1.read(json, lookups)));
        }
    }

    public record P3<O, T1, T2, T3>(RecordCodecBuilder<O, T1> a0, RecordCodecBuilder<O, T2> a1, RecordCodecBuilder<O, T3> a2) {
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, Function3<T1, T2, T3, R> f) {
            return new RecordCodecBuilder<>((json, lookups) -> f.apply(a0.read(json, lookups), a1.read(json, lookups), a2.read(json, lookups)));
        }
    }

    public record P4<O, T1, T2, T3, T4>(RecordCodecBuilder<O, T1> a0, RecordCodecBuilder<O, T2> a1, RecordCodecBuilder<O, T3> a2, RecordCodecBuilder<O, T4> a3) {
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, Function4<T1, T2, T3, T4, R> f) {
            return new RecordCodecBuilder<>((json, lookups) -> f.apply(a0.read(json, lookups), a1.read(json, lookups), a2.read(json, lookups), a3.read(json, lookups)));
        }
    }

    public interface Function3<T1, T2, T3, R> { R apply(T1 a0, T2 a1, T3 a2); }

    public interface Function4<T1, T2, T3, T4, R> { R apply(T1 a0, T2 a1, T3 a2, T4 a3); }
    /* members written from the mod's callers */
    /* end of members written from callers */
}
