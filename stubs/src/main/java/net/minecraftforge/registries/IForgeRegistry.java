// Stand-in for Forge's IForgeRegistry (host class; no registry serves Forge): a named registry of entries by id.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> extends Iterable<V> {

    ResourceKey<Registry<V>> getRegistryKey();

    ResourceLocation getRegistryName();

    /** The entry with that id (or with the id an alias points to), or null. */
    V getValue(ResourceLocation key);

    /** The id the entry is registered under, or null. */
    ResourceLocation getKey(V value);

    boolean containsKey(ResourceLocation key);

    Set<ResourceLocation> getKeys();

    Collection<V> getValues();
    /* members written from the mod's callers */
    default int getValue() { return 0; }
    default int m_84873_() { return 0; }
    default net.minecraftforge.registries.IForgeRegistry getKey() { return null; }
    /* end of members written from callers */
}
