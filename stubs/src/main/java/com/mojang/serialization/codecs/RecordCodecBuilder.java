// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package com.mojang.serialization.codecs;

public class RecordCodecBuilder<T, U> {
    public RecordCodecBuilder() {}
    public static <O> com.mojang.serialization.Codec<O> create(java.util.function.Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> a0) { return null; }
    public static <O> com.mojang.serialization.MapCodec<O> mapCodec(java.util.function.Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> a0) { return null; }
    public static class Instance<O> {
        public Instance() {}
        public <T1, T2> P2<O, T1, T2> group(RecordCodecBuilder<O, T1> a0, RecordCodecBuilder<O, T2> a1) { return null; }
        public <T1, T2, T3> P3<O, T1, T2, T3> group(RecordCodecBuilder<O, T1> a0, RecordCodecBuilder<O, T2> a1, RecordCodecBuilder<O, T3> a2) { return null; }
        public <T1, T2, T3, T4> P4<O, T1, T2, T3, T4> group(RecordCodecBuilder<O, T1> a0, RecordCodecBuilder<O, T2> a1, RecordCodecBuilder<O, T3> a2, RecordCodecBuilder<O, T4> a3) { return null; }
    }
    public static class P2<O, T1, T2> {
        public P2() {}
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> a0, java.util.function.BiFunction<T1, T2, R> a1) { return null; }
    }
    public static class P3<O, T1, T2, T3> {
        public P3() {}
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> a0, Function3<T1, T2, T3, R> a1) { return null; }
    }
    public static class P4<O, T1, T2, T3, T4> {
        public P4() {}
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> a0, Function4<T1, T2, T3, T4, R> a1) { return null; }
    }
    public interface Function3<T1, T2, T3, R> { R apply(T1 a0, T2 a1, T3 a2); }
    public interface Function4<T1, T2, T3, T4, R> { R apply(T1 a0, T2 a1, T3 a2, T4 a3); }
}
