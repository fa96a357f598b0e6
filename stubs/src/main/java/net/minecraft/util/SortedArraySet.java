// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.util;

public class SortedArraySet<T> implements java.lang.Iterable<T> {
    public SortedArraySet() {}
    public java.util.Iterator<T> iterator() { return java.util.Collections.emptyIterator(); }
}
