// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package com.mojang.datafixers.util;

public class Pair<T, U> {
    public Pair() {}
    public static <F, S> com.mojang.datafixers.util.Pair<F, S> of(F a0, S a1) { return null; }
    public T getFirst() { return null; }
}
