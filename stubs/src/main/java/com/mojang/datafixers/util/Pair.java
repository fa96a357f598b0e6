// Stand-in for DataFixerUpper's Pair (no registry serves it): two values, first and second.
package com.mojang.datafixers.util;

public class Pair<T, U> {
    private T first;
    private U second;
    public Pair() {}
    public Pair(T first, U second) { this.first = first; this.second = second; }
    public static <F, S> com.mojang.datafixers.util.Pair<F, S> of(F a0, S a1) { return new Pair<>(a0, a1); }
    public T getFirst() { return first; }
    public U getSecond() { return second; }
}
