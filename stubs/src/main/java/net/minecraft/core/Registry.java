// Stand-in for Minecraft's Registry (host class; no registry serves Minecraft): the type a registry key names.
package net.minecraft.core;

public interface Registry<T> extends Iterable<T> {
    /** The entries; this stand-in holds none. */
    default java.util.Iterator<T> iterator() { return java.util.Collections.emptyIterator(); }

    /** register: adds {@code value} to {@code registry} under {@code id} (when the registry keeps entries) and returns it. */
    static <V, T extends V> T m_122965_(net.minecraft.core.Registry<V> registry, net.minecraft.resources.ResourceLocation id, T value) {
        if (registry instanceof MappedRegistry<V> mapped) mapped.register(id, value);
        return value;
    }

    /* members written from the mod's callers */
    default net.minecraft.resources.ResourceKey<?> m_123023_() { return null; }
    default java.util.Optional<net.minecraft.core.Holder.Reference<T>> m_203636_(net.minecraft.resources.ResourceKey<T> a0) { return null; }
    default T m_7745_(net.minecraft.resources.ResourceLocation a0) { return null; }
    default T m_6246_(net.minecraft.resources.ResourceKey<T> a0) { return null; }
    default net.minecraft.resources.ResourceLocation m_7981_(java.lang.Object a0) { return null; }
    default net.minecraft.core.HolderGetter<net.minecraft.world.level.block.Block> m_255303_() { return null; }
    default java.util.Optional<T> m_6612_(net.minecraft.resources.ResourceLocation a0) { return null; }
    default java.util.stream.Stream<net.minecraft.tags.TagKey<T>> m_203613_() { return java.util.stream.Stream.empty(); }
    default java.util.Set<java.util.Map.Entry<net.minecraft.resources.ResourceKey<T>, T>> m_6579_() { return java.util.Collections.emptySet(); }
    default java.lang.Iterable<net.minecraft.core.Holder<T>> m_206058_(net.minecraft.tags.TagKey<T> a0) { return java.util.List.of(); }
    default boolean m_7804_(net.minecraft.resources.ResourceLocation a0) { return false; }
    default int m_7447_(java.lang.Object a0) { return 0; }
    /* end of members written from callers */
}
