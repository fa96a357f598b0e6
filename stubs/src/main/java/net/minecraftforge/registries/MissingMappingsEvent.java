// Stand-in for Forge's MissingMappingsEvent (host class; no registry serves Forge): ids a loaded world names that no registry holds.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

public class MissingMappingsEvent extends Event {

    private final List<Mapping<?>> mappings;

    public MissingMappingsEvent(Collection<Mapping<?>> missing) {
        this.mappings = new ArrayList<>(missing);
    }

    /** The missing ids of that registry in that namespace. */
    @SuppressWarnings("unchecked")
    public <T> List<Mapping<T>> getMappings(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        List<Mapping<T>> out = new ArrayList<>();
        for (Mapping<?> m : mappings) {
            if ((Object) m.registry.getRegistryKey() == registryKey && m.key.m_135827_().equals(namespace)) {
                out.add((Mapping<T>) m);
            }
        }
        return out;
    }

    public static class Mapping<T> {

        private final IForgeRegistry<T> registry;
        private final ResourceLocation key;
        private T target;

        public Mapping(IForgeRegistry<T> registry, ResourceLocation key) {
            this.registry = registry;
            this.key = key;
        }

        public ResourceLocation getKey() {
            return key;
        }

        public IForgeRegistry<T> getRegistry() {
            return registry;
        }

        /** Points the missing id at an entry that exists. */
        public void remap(T target) {
            if (target == null) throw new IllegalArgumentException("Cannot remap to null");
            this.target = target;
        }

        /** The entry set by remap, or null. */
        public T getTarget() {
            return target;
        }
    }
}
