// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.resources;

public class RegistryOps {
    /** retrieveGetter: a record field that takes the entries of the registry {@code registryKey} from the ops the record is read with. */
    @SuppressWarnings("unchecked")
    public static <E, O> com.mojang.serialization.codecs.RecordCodecBuilder<O, net.minecraft.core.HolderGetter<E>> m_255175_(ResourceKey<?> registryKey) {
        return new com.mojang.serialization.codecs.RecordCodecBuilder<>((json, lookups) -> (net.minecraft.core.HolderGetter<E>) lookups.apply(registryKey));
    }
}
