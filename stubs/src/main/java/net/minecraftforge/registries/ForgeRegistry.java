// Stand-in for Forge's ForgeRegistry (host class; no registry serves Forge): entries kept by id in registration order, with aliases.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {

    private final ResourceKey<Registry<V>> key;
    private final Map<ResourceLocation, V> entries = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> ids = new IdentityHashMap<>();
    private final Map<ResourceLocation, ResourceLocation> aliases = new LinkedHashMap<>();

    ForgeRegistry(ResourceKey<Registry<V>> key) {
        this.key = key;
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return key;
    }

    @Override
    public ResourceLocation getRegistryName() {
        return key.m_135782_();
    }

    /** Adds an entry. An id or an object can be registered once only. */
    public synchronized void register(ResourceLocation id, V value) {
        if (value == null) throw new IllegalArgumentException("Can't register a null object under " + id);
        if (entries.containsKey(id)) {
            throw new IllegalArgumentException("Duplicate registration " + id + " in " + getRegistryName());
        }
        if (ids.containsKey(value)) {
            throw new IllegalArgumentException("The object " + value + " has already been registered as "
                    + ids.get(value) + ", can't register it again as " + id);
        }
        entries.put(id, value);
        ids.put(value, id);
    }

    /** Lookups of {@code from} that find no entry of their own resolve to {@code to}. */
    public synchronized void addAlias(ResourceLocation from, ResourceLocation to) {
        aliases.put(from, to);
    }

    @Override
    public synchronized V getValue(ResourceLocation id) {
        // An unknown id gives null in this stub even for registries that fall back to a default
        // entry in Forge, such as air for blocks.
        V v = entries.get(id);
        for (int hops = 0; v == null && hops < 16; hops++) {
            id = aliases.get(id);
            if (id == null) return null;
            v = entries.get(id);
        }
        return v;
    }

    @Override
    public synchronized ResourceLocation getKey(V value) {
        return ids.get(value);
    }

    @Override
    public synchronized boolean containsKey(ResourceLocation id) {
        return entries.containsKey(id);
    }

    @Override
    public synchronized Set<ResourceLocation> getKeys() {
        return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(entries.keySet()));
    }

    @Override
    public synchronized Collection<V> getValues() {
        return Collections.unmodifiableList(new java.util.ArrayList<>(entries.values()));
    }

    @Override
    public Iterator<V> iterator() {
        return getValues().iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + getRegistryName() + "]";
    }
}
