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
    public static net.minecraft.core.Registry<net.minecraft.world.item.Item> f_257033_ = null;
    public static net.minecraft.core.Registry<net.minecraft.world.level.block.Block> f_256975_ = null;
    public static net.minecraft.core.Registry<net.minecraft.world.item.Item> ITEM = null;
    public static net.minecraft.core.Registry<net.minecraft.world.entity.EntityType<?>> f_256780_ = null;
    /* end of members written from callers */
}
