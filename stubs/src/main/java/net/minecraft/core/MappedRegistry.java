// Stand-in for Minecraft's MappedRegistry (host class; no registry serves Minecraft): a registry that keeps its entries by id in registration order.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {

    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> entries = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> ids = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Adds an entry. An id can be registered once only. */
    public synchronized void register(ResourceLocation id, T value) {
        // Unlike Minecraft's MappedRegistry, this stub never freezes and does not check for
        // repeated values. A value added under a second id is accepted, and its reverse lookup
        // moves to the new id.
        if (entries.containsKey(id)) {
            throw new IllegalStateException("Adding duplicate key '" + id + "' to registry " + key.m_135782_());
        }
        entries.put(id, value);
        ids.put(value, id);
    }

    /** The ids in registration order. */
    public synchronized java.util.Set<ResourceLocation> keySet() {
        return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(entries.keySet()));
    }

    @Override
    public ResourceKey<?> m_123023_() { return key; }

    @Override
    public synchronized T m_7745_(ResourceLocation id) { return entries.get(id); }

    @Override
    public synchronized Optional<T> m_6612_(ResourceLocation id) { return Optional.ofNullable(entries.get(id)); }

    @Override
    public synchronized boolean m_7804_(ResourceLocation id) { return entries.containsKey(id); }

    @Override
    public synchronized ResourceLocation m_7981_(Object value) { return ids.get(value); }

    @Override
    public synchronized Iterator<T> iterator() {
        return Collections.unmodifiableCollection(new java.util.ArrayList<>(entries.values())).iterator();
    }
}
