// Stand-in for Minecraft's Holder (host class; no registry serves Minecraft): a holder of a value.
package net.minecraft.core;

public class Holder<T> {
    private final T value;

    public Holder() { this(null); }

    /** A holder of the value. */
    public Holder(T value) { this.value = value; }

    /** The value held. */
    public T m_203334_() { return value; }
    /** Mojang name of m_203334_, used by a few files. */
    public T value() { return value; }
    /* members written from the mod's callers */
    public java.util.Optional<net.minecraft.resources.ResourceKey<T>> m_203543_() { return null; }
    public boolean m_203565_(net.minecraft.resources.ResourceKey a0) { return false; }
    /** is(tag): the held entry, by its key, is in the tag the data packs list. */
    public boolean m_203656_(net.minecraft.tags.TagKey a0) {
        java.util.Optional<net.minecraft.resources.ResourceKey<T>> key = m_203543_();
        return a0 != null && key != null && key.isPresent() && a0.contains(key.get().m_135782_());
    }
    /* end of members written from callers */
    public static class Reference<T> extends net.minecraft.core.Holder<T> {
        /* members written from the mod's callers */
        public Reference() {}
        public net.minecraft.resources.ResourceKey<T> m_205785_() { return null; }
        /* end of members written from callers */
    }
}
