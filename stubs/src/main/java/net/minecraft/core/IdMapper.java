// Stand-in for Minecraft's IdMapper (host class; no registry serves Minecraft): numbers things in the order they are added, from 0 (also while other threads read ids).
package net.minecraft.core;

public class IdMapper<T> implements Iterable<T> {
    private final java.util.List<T> byId = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final java.util.Map<T, Integer> ids = new java.util.concurrent.ConcurrentHashMap<>();

    /** Gives the thing the next id, unless it has one. */
    public synchronized void add(T value) {
        if (ids.putIfAbsent(value, byId.size()) == null) byId.add(value);
    }
    /** getId: the thing's id, or -1. */
    public int m_7447_(T a0) { Integer id = ids.get(a0); return id == null ? -1 : id; }
    /** byId: the thing with the id, or null. */
    public T m_7942_(int a0) { return a0 >= 0 && a0 < byId.size() ? byId.get(a0) : null; }
    /** size: how many things have ids. */
    public int m_13562_() { return byId.size(); }
    public java.util.Iterator<T> iterator() { return byId.iterator(); }
}
