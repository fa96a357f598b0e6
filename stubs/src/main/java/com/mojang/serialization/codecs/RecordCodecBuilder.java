// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package com.mojang.serialization.codecs;

public class RecordCodecBuilder<T, U> {
    public RecordCodecBuilder() {}
    public static com.mojang.serialization.Codec<java.lang.Record> create(java.util.function.Function a0) { return null; }
    public static com.mojang.serialization.MapCodec<java.lang.Object> mapCodec(java.util.function.Function a0) { return null; }
}
