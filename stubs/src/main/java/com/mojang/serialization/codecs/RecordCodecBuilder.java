// Stand-in for DataFixerUpper's RecordCodecBuilder (host library; no registry serves it): record codecs as plain objects; the builder function is not run.
package com.mojang.serialization.codecs;

public class RecordCodecBuilder<O, F> {
    public RecordCodecBuilder() {}

    /** A record codec built by {@code builder}. */
    public static <O> com.mojang.serialization.Codec<O> create(java.util.function.Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        return new com.mojang.serialization.Codec<>();
    }

    /** A record map codec built by {@code builder}. */
    public static <O> com.mojang.serialization.MapCodec<O> mapCodec(java.util.function.Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        return new com.mojang.serialization.MapCodec<>();
    }

    /** Groups fields and applies a constructor to them. */
    public static class Instance<O> {
        public Instance() {}
        public <T1, T2> P2<O, T1, T2> group(RecordCodecBuilder<O, T1> a0, RecordCodecBuilder<O, T2> a1) { return new P2<>(); }
        public <T1, T2, T3> P3<O, T1, T2, T3> group(RecordCodecBuilder<O, T1> a0, RecordCodecBuilder<O, T2> a1, RecordCodecBuilder<O, T3> a2) { return new P3<>(); }
        public <T1, T2, T3, T4> P4<O, T1, T2, T3, T4> group(RecordCodecBuilder<O, T1> a0, RecordCodecBuilder<O, T2> a1, RecordCodecBuilder<O, T3> a2, RecordCodecBuilder<O, T4> a3) { return new P4<>(); }
    }

    public static class P2<O, T1, T2> {
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, java.util.function.BiFunction<T1, T2, R> f) { return new RecordCodecBuilder<>(); }
    }

    public static class P3<O, T1, T2, T3> {
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, Function3<T1, T2, T3, R> f) { return new RecordCodecBuilder<>(); }
    }

    public static class P4<O, T1, T2, T3, T4> {
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, Function4<T1, T2, T3, T4, R> f) { return new RecordCodecBuilder<>(); }
    }

    public interface Function3<T1, T2, T3, R> { R apply(T1 a0, T2 a1, T3 a2); }

    public interface Function4<T1, T2, T3, T4, R> { R apply(T1 a0, T2 a1, T3 a2, T4 a3); }
    /* members written from the mod's callers */
    /* end of members written from callers */
}
