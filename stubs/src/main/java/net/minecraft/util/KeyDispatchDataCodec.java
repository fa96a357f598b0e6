// Stand-in for Minecraft's KeyDispatchDataCodec (host class; no registry serves Minecraft): holds the codec a density function type is registered with.
package net.minecraft.util;

public class KeyDispatchDataCodec<T> {
    private final com.mojang.serialization.Codec<T> codec;

    private KeyDispatchDataCodec(com.mojang.serialization.Codec<T> codec) { this.codec = codec; }

    /** of(MapCodec): the codec of the given map codec. */
    public static <A> KeyDispatchDataCodec<A> m_216238_(com.mojang.serialization.MapCodec<A> mapCodec) {
        return new KeyDispatchDataCodec<>(mapCodec.codec());
    }

    /** codec(): the codec that is registered as the type. */
    public com.mojang.serialization.Codec<T> f_216232_() { return codec; }
    /* members written from the mod's callers */
    /* end of members written from callers */
}
