// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.util;

public class KeyDispatchDataCodec<T> {
    public KeyDispatchDataCodec() {}
    public static <A> net.minecraft.util.KeyDispatchDataCodec<A> m_216238_(com.mojang.serialization.MapCodec<A> a0) { return null; }
    public java.lang.Object f_216232_() { return null; }
}
