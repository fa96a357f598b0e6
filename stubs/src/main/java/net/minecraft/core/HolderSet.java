// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.core;

public class HolderSet<T> implements java.lang.Iterable<net.minecraft.core.Holder<T>> {
    public HolderSet() {}
    public java.util.Iterator<net.minecraft.core.Holder<T>> iterator() { return java.util.Collections.emptyIterator(); }
}
