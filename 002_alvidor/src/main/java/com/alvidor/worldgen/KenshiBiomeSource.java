package com.alvidor.worldgen;

import com.alvidor.AlviDor;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

/**
 * Replaces vanilla's climate-based biome assignment with a deterministic cell model computed by
 * {@link KenshiBiomeComputer}.
 * <p>
 * Biome holders are resolved once at construction from the biome registry getter.
 */
public final class KenshiBiomeSource extends BiomeSource {

    /** Single source of truth: {@link WorldScale#ISLAND_SCALE}. */
    public static final int DEFAULT_ISLAND_SCALE = WorldScale.ISLAND_SCALE;

    public static final ResourceLocation ID = new ResourceLocation("alvidor", "kenshi_cell");

    /**
     * Volatile so the unlocked fast path in getCodec sees a fully built codec.
     */
    private static volatile Codec<KenshiBiomeSource> codec;

    private final long seedOffset;
    private final int islandScale;
    /** Континентальный режим мира; передаётся в {@link KenshiBiomeComputer}. */
    private final boolean continents;

    /** Resolved biome holders, keyed by ResourceKey. Holders stay bound to the registry. */
    private final Map<ResourceKey<Biome>, Holder<Biome>> biomeByKey;
    private final Holder<Biome> fallbackOcean;

    /**
     * Double-checked lazy init: the codec is built once, on first use, not at class load.
     */
    public static Codec<KenshiBiomeSource> getCodec() {
        Codec<KenshiBiomeSource> c = codec;
        if (c != null) return c;
        synchronized (KenshiBiomeSource.class) {
            // Re-checked under the lock so two racing threads never build two codecs.
            if (codec != null) return codec;
            AlviDor.LOGGER.info("[BiomeSource] Building codec (lazy first-time init)...");
            // Each field is optional: a missing seed_offset decodes as 0, island_scale as
            // DEFAULT_ISLAND_SCALE, continents as false.
            codec = RecordCodecBuilder.create(instance -> instance.group(
                    Codec.LONG.optionalFieldOf("seed_offset", 0L)
                            .forGetter(b -> b.seedOffset),
                    Codec.INT.optionalFieldOf("island_scale", DEFAULT_ISLAND_SCALE)
                            .forGetter(b -> b.islandScale),
                    Codec.BOOL.optionalFieldOf("continents", false)
                            .forGetter(b -> b.continents),
                    retrieveBiomeHolderGetter()
            ).apply(instance, KenshiBiomeSource::new));
            AlviDor.LOGGER.info("[BiomeSource] Codec built successfully: {}", codec);
            return codec;
        }
    }

    /**
     * Получает {@code RegistryOps.retrieveGetter} через reflection — по Mojang-имени
     * {@code retrieveGetter} или по SRG-имени {@code m_255175_}, какое найдётся во время работы.
     * <p>
     * Результат приводится через raw type {@link RecordCodecBuilder}.
     */
    private static RecordCodecBuilder<KenshiBiomeSource, HolderGetter<Biome>> retrieveBiomeHolderGetter() {
        ResourceKey<?> biomeKey = SrgSafeVanilla.getBiomeRegistryKey();
        AlviDor.LOGGER.info("[BiomeSource] retrieveBiomeHolderGetter: biomeKey={}", biomeKey);
        // Names are tried in order and the first non-null result wins. An exception is logged and
        // the next name is tried.
        for (String name : new String[] {"retrieveGetter", "m_255175_"}) {
            try {
                Method m = RegistryOps.class.getMethod(name, ResourceKey.class);
                Object result = m.invoke(null, biomeKey);
                if (result != null) {
                    AlviDor.LOGGER.info("[BiomeSource] RegistryOps.retrieveGetter resolved via method name '{}'", name);
                    @SuppressWarnings({"unchecked", "rawtypes"})
                    RecordCodecBuilder raw = (RecordCodecBuilder) result;
                    return raw;
                }
            } catch (Exception e) {
                AlviDor.LOGGER.warn("[BiomeSource] RegistryOps.{} failed: {}", name, e.getMessage());
            }
        }
        AlviDor.LOGGER.error("[BiomeSource] FATAL: Cannot resolve RegistryOps.retrieveGetter — neither Mojang nor SRG name worked. RegistryOps methods: {}", (Object) Arrays.stream(RegistryOps.class.getMethods()).map(Method::getName).toArray());
        // If neither name resolves, codec building fails with this exception.
        throw new RuntimeException("[AlviDor] Cannot resolve RegistryOps.retrieveGetter — neither 'retrieveGetter' nor 'm_255175_' found in " + RegistryOps.class.getName());
    }

    /** The most recently constructed instance; released by {@link #clearActive()}. */
    private static volatile KenshiBiomeSource activeInstance;

    public static KenshiBiomeSource getActiveInstance() {
        return activeInstance;
    }

    /** Releases the active instance reference. */
    public static void clearActive() {
        activeInstance = null;
    }

    /** Включён ли континентальный режим мира. */
    public boolean isContinentsWorld() {
        return continents;
    }

    /**
     * The biome source of the level's chunk generator if it is a KenshiBiomeSource, otherwise {@code null}.
     */
    @Nullable
    public static KenshiBiomeSource of(ServerLevel level) {
        // Returns null whenever the generator's biome source is any other type.
        BiomeSource bs = level.m_7726_().m_8481_().m_62218_();
        return bs instanceof KenshiBiomeSource k ? k : null;
    }

    public KenshiBiomeSource(long seedOffset, int islandScale, boolean continents,
                             HolderGetter<Biome> biomeGetter) {
        this.seedOffset = seedOffset;
        // islandScale из данных мира не используется: всегда берётся единый WorldScale.ISLAND_SCALE.
        if (islandScale != WorldScale.ISLAND_SCALE) {
            AlviDor.LOGGER.warn("[BiomeSource] island_scale={} из данных мира приведён к {} (единый масштаб WorldScale.FACTOR={})",
                    islandScale, WorldScale.ISLAND_SCALE, 1.5);
        }
        this.islandScale = WorldScale.ISLAND_SCALE;
        this.continents = continents;
        activeInstance = this;
        // This is static state: the most recently constructed source decides continents mode for
        // all callers of KenshiBiomeComputer.
        com.alvidor.worldgen.KenshiBiomeComputer.setContinents(continents);
        AlviDor.LOGGER.info("[BiomeSource] Constructing KenshiBiomeSource (seedOffset={}, islandScale={})",
                seedOffset, this.islandScale);

        // Resolve all biome holders up front. Missing biomes fall back to the OCEAN type's biome.
        Map<ResourceKey<Biome>, Holder<Biome>> map = new LinkedHashMap<>();
        int missing = 0;
        for (KenshiBiomeType type : KenshiBiomeType.values()) {
            ResourceKey<Biome> key = type.getBiomeKey();
            // Several types may share a biome key, so each found key is stored once. LinkedHashMap
            // keeps the first-seen type order stable.
            if (map.containsKey(key)) continue;
            Optional<Holder.Reference<Biome>> holder = biomeGetter.m_254902_(key);
            if (holder.isPresent()) {
                map.put(key, holder.get());
            } else {
                AlviDor.LOGGER.warn("[BiomeSource] Biome NOT FOUND in registry: {} ({})",
                        type.name(), key.m_135782_());
                // A missing key is not stored, so every type sharing it is counted again.
                missing++;
            }
        }
        this.biomeByKey = Collections.unmodifiableMap(map);
        // Null if the ocean biome is absent. Construction still completes; only the error below is
        // logged.
        this.fallbackOcean = map.get(KenshiBiomeType.OCEAN.getBiomeKey());
        AlviDor.LOGGER.info("[BiomeSource] Resolved {}/{} biomes. Missing: {}. Fallback ocean: {}",
                map.size(), KenshiBiomeType.values().length, missing,
                fallbackOcean != null ? fallbackOcean.m_203543_().map(k -> k.m_135782_().toString()).orElse("?") : "NULL — will NPE!");
        if (fallbackOcean == null) {
            AlviDor.LOGGER.error("[BiomeSource] OCEAN biome not resolved — fallback is null. minecraft:ocean must be in registry!");
        }
    }

    /** Registers the codec in the biome source registry. */
    public static void register() {
        // The registry field is looked up by its Mojang or SRG name and used through a raw cast.
        @SuppressWarnings({"unchecked", "rawtypes"})
        Registry<Codec<? extends BiomeSource>> reg = (Registry) SrgSafeVanilla
                .getBuiltInField("BIOME_SOURCE", "f_256737_");
        SrgSafeVanilla.register(reg, ID, getCodec());
        AlviDor.LOGGER.info("[AlviDor] Registered biome source '{}'", ID);
    }

    /**
     * Only resolved holders are listed, so types with missing biomes never appear here.
     */
    @Override
    protected Stream<Holder<Biome>> m_274359_() { return biomeByKey.values().stream(); }

    @Override
    protected Codec<? extends BiomeSource> m_5820_() { return getCodec(); }

    @Override
    public Holder<Biome> m_203407_(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        // quartX/quartZ are BIOME-quart coordinates (1 quart = 4 blocks).
        // Convert to block coordinate for our cell algorithm.
        int blockX = quartX << 2;
        int blockZ = quartZ << 2;
        KenshiBiomeType type = KenshiBiomeComputer.biomeAt(seedOffset, islandScale, blockX, blockZ);
        Holder<Biome> h = biomeByKey.get(type.getBiomeKey());
        // A type whose biome did not resolve maps to the ocean fallback.
        return h != null ? h : fallbackOcean;
    }

    /** Deterministic biome type for any block. */
    public KenshiBiomeType biomeTypeAt(int blockX, int blockZ) {
        return KenshiBiomeComputer.biomeAt(seedOffset, islandScale, blockX, blockZ);
    }

    /**
     * Возвращает {@code [cellX, cellZ]} клетки, в которой лежит блок: {@code floorDiv(x, islandScale)}.
     */
    public int[] cellOf(int blockX, int blockZ) {
        // Guards against division by zero. islandScale is fixed to ISLAND_SCALE by the
        // constructor.
        int cs = Math.max(1, islandScale);
        // floorDiv rounds toward negative infinity, so block -1 falls in cell -1, not cell 0.
        return new int[]{Math.floorDiv(blockX, cs), Math.floorDiv(blockZ, cs)};
    }

    public int getIslandScale() { return islandScale; }
    public long getSeedOffset() { return seedOffset; }
}
