// Stand-in for Minecraft's Holder (host class; no registry serves Minecraft): a holder of a value.
package net.minecraft.core;

public class Holder<T> {
    private final T value;

    public Holder() { this(null); }

    /** A holder of the value. */
    public Holder(T value) { this.value = value; }

    /** The value held. */
    public T m_203334_() { return value; }
    /* members written from the mod's callers */
    /** unwrapKey: the key of a registry entry; a direct holder has none. */
    public java.util.Optional<net.minecraft.resources.ResourceKey<T>> m_203543_() { return java.util.Optional.empty(); }
    /** Whether this holder is the entry under the key. */
    public boolean m_203565_(net.minecraft.resources.ResourceKey a0) { return m_203543_().map(k -> k.equals(a0)).orElse(false); }
    /** is(tag): the held entry, by its key, is in the tag the data packs list. */
    public boolean m_203656_(net.minecraft.tags.TagKey a0) {
        java.util.Optional<net.minecraft.resources.ResourceKey<T>> key = m_203543_();
        return a0 != null && key != null && key.isPresent() && a0.contains(key.get().m_135782_());
    }
    /* end of members written from callers */
    public static class Reference<T> extends net.minecraft.core.Holder<T> {
        /* members written from the mod's callers */
        private final net.minecraft.resources.ResourceKey<T> key;
        public Reference() { this(null, null); }
        /** The registry entry under {@code key}. */
        public Reference(net.minecraft.resources.ResourceKey<T> key, T value) { super(value); this.key = key; }
        public net.minecraft.resources.ResourceKey<T> m_205785_() { return key; }
        public java.util.Optional<net.minecraft.resources.ResourceKey<T>> m_203543_() { return java.util.Optional.ofNullable(key); }
        /* end of members written from callers */
    }
}
