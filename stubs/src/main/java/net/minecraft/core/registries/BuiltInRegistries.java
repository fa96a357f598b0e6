// Stand-in for Minecraft's BuiltInRegistries (host class; no registry serves Minecraft): the static registries; the worldgen ones keep what the mod registers into them.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class BuiltInRegistries {
    public BuiltInRegistries() {}

    /** DENSITY_FUNCTION_TYPE: the codecs of density function types. */
    public static final Registry<com.mojang.serialization.Codec<? extends net.minecraft.world.level.levelgen.DensityFunction>> f_257002_ =
            worldgen("worldgen/density_function_type");
    /** BIOME_SOURCE: the codecs of biome sources. */
    public static final Registry<com.mojang.serialization.Codec<? extends net.minecraft.world.level.biome.BiomeSource>> f_256737_ =
            worldgen("worldgen/biome_source");
    /** CARVER: the carvers. */
    public static final Registry<net.minecraft.world.level.levelgen.carver.WorldCarver<?>> f_257001_ = worldgen("worldgen/carver");
    /** FEATURE: the features. */
    public static final Registry<net.minecraft.world.level.levelgen.feature.Feature<?>> f_256810_ = worldgen("worldgen/feature");

    private static <T> Registry<T> worldgen(String path) {
        return new MappedRegistry<>(ResourceKey.<T>m_135788_(new ResourceLocation(path)));
    }
    /* members written from the mod's callers */
    /** ITEM: a view of the Forge item registry. */
    public static net.minecraft.core.Registry<net.minecraft.world.item.Item> f_257033_ = forgeView(net.minecraftforge.registries.ForgeRegistries.ITEMS);
    /** BLOCK: a view of the Forge block registry. */
    public static net.minecraft.core.Registry<net.minecraft.world.level.block.Block> f_256975_ = forgeView(net.minecraftforge.registries.ForgeRegistries.BLOCKS);
    public static net.minecraft.core.Registry<net.minecraft.world.item.Item> ITEM = f_257033_;
    public static net.minecraft.core.Registry<net.minecraft.world.entity.EntityType<?>> f_256780_ = null;
    /* end of members written from callers */

    /** A registry that reads the entries of a Forge registry: lookups by id and by value, and iteration. */
    private static <T> Registry<T> forgeView(net.minecraftforge.registries.IForgeRegistry<T> forge) {
        return new Registry<T>() {
            @Override public java.util.Iterator<T> iterator() { return forge.getValues().iterator(); }
            @Override public net.minecraft.resources.ResourceKey<?> m_123023_() { return forge.getRegistryKey(); }
            @Override public T m_7745_(ResourceLocation a0) { return a0 == null ? null : forge.getValue(a0); }
            @SuppressWarnings("unchecked")
            @Override public ResourceLocation m_7981_(Object a0) { return forge.getKey((T) a0); }
            @Override public java.util.Optional<T> m_6612_(ResourceLocation a0) { return java.util.Optional.ofNullable(m_7745_(a0)); }
            @Override public boolean m_7804_(ResourceLocation a0) { return forge.containsKey(a0); }
            @Override public int m_7447_(Object a0) { return new java.util.ArrayList<>(forge.getValues()).indexOf(a0); }
        };
    }
}
