// Stand-in for Forge's RegistryManager (host class; no registry serves Forge): every registry by name, and the registry events.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

public class RegistryManager {

    public static final RegistryManager ACTIVE = new RegistryManager();

    /**
     * Registries whose entries others' suppliers read are filled first: block entity types and items
     * read blocks, items read entity types and effects. The rest follow in the order they were made.
     */
    private static final List<String> FIRST = List.of("minecraft:sound_event", "minecraft:particle_type",
            "minecraft:mob_effect", "minecraft:block", "minecraft:entity_type", "minecraft:item",
            "minecraft:block_entity_type");

    private final Map<ResourceLocation, ForgeRegistry<?>> registries = new LinkedHashMap<>();

    /** The registry of that name, or null. */
    @SuppressWarnings("unchecked")
    public synchronized <V> ForgeRegistry<V> getRegistry(ResourceLocation name) {
        return (ForgeRegistry<V>) registries.get(name);
    }

    /** The registry of that key, made empty on first use. */
    @SuppressWarnings("unchecked")
    public synchronized <V> ForgeRegistry<V> getRegistry(ResourceKey<? extends Registry<V>> key) {
        return (ForgeRegistry<V>) registries.computeIfAbsent(key.m_135782_(),
                k -> new ForgeRegistry<>((ResourceKey<Registry<V>>) key));
    }

    /** Every registry, the ones filled first at the front. */
    public synchronized List<ForgeRegistry<?>> getRegistries() {
        List<ForgeRegistry<?>> out = new ArrayList<>(registries.values());
        out.sort(Comparator.comparingInt(r -> {
            int i = FIRST.indexOf(r.getRegistryName().toString());
            return i < 0 ? FIRST.size() : i;
        }));
        return out;
    }

    /** What the host does at registration: one RegisterEvent per registry, posted on the mod bus. */
    public void postRegisterEvents(IEventBus modBus) {
        for (ForgeRegistry<?> r : getRegistries()) modBus.post(new RegisterEvent(r.getRegistryKey(), r));
        for (net.minecraft.world.level.block.Block b : net.minecraftforge.registries.ForgeRegistries.BLOCKS.getValues()) net.minecraft.world.level.block.Block.addStateIds(b);
    }

    /** Entries per registry name, for the host to print. */
    public Map<String, Integer> entryCounts() {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (ForgeRegistry<?> r : getRegistries()) out.put(r.getRegistryName().toString(), r.getKeys().size());
        return out;
    }
}
