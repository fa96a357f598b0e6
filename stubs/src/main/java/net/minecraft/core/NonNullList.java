// Stand-in for Minecraft's NonNullList (host class; no registry serves Minecraft): a fixed-size list of slots, as containers hold their stacks.
package net.minecraft.core;

public class NonNullList<T> extends java.util.AbstractList<T> {
    private final java.util.List<T> list;
    private final T fill;
    protected NonNullList(java.util.List<T> list, T fill) { this.list = list; this.fill = fill; }
    public NonNullList() { this(new java.util.ArrayList<>(), null); }
    /* members written from the mod's callers */
    public static <E> net.minecraft.core.NonNullList<E> m_122780_(int a0, E a1) {
        java.util.List<E> l = new java.util.ArrayList<>(java.util.Collections.nCopies(a0, a1));
        return new NonNullList<>(l, a1);
    }
    /* end of members written from callers */
    @Override public T get(int i) { return list.get(i); }
    @Override public T set(int i, T v) { return list.set(i, v); }
    @Override public void add(int i, T v) { list.add(i, v); }
    @Override public T remove(int i) { return list.remove(i); }
    @Override public int size() { return list.size(); }
    @Override public void clear() { if (fill == null) list.clear(); else for (int i = 0; i < list.size(); i++) list.set(i, fill); }
}
