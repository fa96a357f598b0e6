// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package com.mojang.serialization;

public class MapCodec<T> {
    public MapCodec() {}
    public com.mojang.serialization.Codec<T> codec() { return null; }
    public <O> com.mojang.serialization.codecs.RecordCodecBuilder<O, T> forGetter(java.util.function.Function<O, T> a0) { return null; }
}
