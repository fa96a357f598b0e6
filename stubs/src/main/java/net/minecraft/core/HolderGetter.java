// Stand-in for Minecraft's HolderGetter (host class; no registry serves Minecraft): looks up registry entries.
package net.minecraft.core;

public interface HolderGetter<T> {
    /* members written from the mod's callers */
    default java.util.Optional<net.minecraft.core.Holder.Reference<T>> m_254902_(net.minecraft.resources.ResourceKey<T> a0) { return null; }
    /* end of members written from callers */
}
