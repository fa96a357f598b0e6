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
 * Центральный {@link BiomeSource} Kenshi-мира.
 *
 * <p>Биом определяется только по {@code (X, Z)} (см. {@link KenshiBiomeComputer});
 * {@code quartY} игнорируется.</p>
 *
 * <p>Тип источника регистрируется как {@code alvidor:kenshi_cell}; кодек
 * получает {@code HolderGetter<Biome>} через {@code RegistryOps.retrieveGetter},
 * чтобы разрешать ключи биомов в {@code Holder<Biome>}.</p>
 */
public final class KenshiBiomeSource extends BiomeSource {

    public static final int DEFAULT_ISLAND_SCALE = WorldScale.ISLAND_SCALE;
    public static final ResourceLocation ID = new ResourceLocation("alvidor", "kenshi_cell");

    /**
     * Lazy init: codec is built on first {@link #getCodec()}, NOT at class-load.
     */
    private static volatile Codec<KenshiBiomeSource> codec;

    /**
     * Double-checked init. The volatile field publishes the finished codec to other threads. The
     * local copy lets the fast path read the volatile field only once.
     */
    public static Codec<KenshiBiomeSource> getCodec() {
        Codec<KenshiBiomeSource> c = codec;
        if (c != null) return c;
        synchronized (KenshiBiomeSource.class) {
            if (codec != null) return codec;
            AlviDor.LOGGER.info("[BiomeSource] Building codec (lazy first-time init)...");
            // The build runs reflection through retrieveBiomeHolderGetter, which throws if neither
            // name resolves. Building on first call makes that failure surface at first use, not
            // during class initialisation.
            codec = RecordCodecBuilder.create(instance -> instance.group(
                    Codec.LONG.optionalFieldOf("seed_offset", 0L).forGetter(b -> b.seedOffset),
                    Codec.INT.optionalFieldOf("island_scale", DEFAULT_ISLAND_SCALE).forGetter(b -> b.islandScale),
                    Codec.BOOL.optionalFieldOf("continents", false).forGetter(b -> b.continents),
                    retrieveBiomeHolderGetter()
            ).apply(instance, KenshiBiomeSource::new));
            AlviDor.LOGGER.info("[BiomeSource] Codec built successfully: {}", codec);
            return codec;
        }
    }

    @SuppressWarnings("unchecked")
    private static RecordCodecBuilder<KenshiBiomeSource, HolderGetter<Biome>> retrieveBiomeHolderGetter() {
        var biomeKey = SrgSafeVanilla.getBiomeRegistryKey();
        AlviDor.LOGGER.info("[BiomeSource] retrieveBiomeHolderGetter: biomeKey={}", biomeKey);
        // Tries the Mojang name first, then the SRG name. A null result or any exception moves on
        // to the next name. If both fail, the public method names of RegistryOps are logged and a
        // RuntimeException is thrown.
        for (String name : new String[]{"retrieveGetter", "m_255175_"}) {
            try {
                Method m = RegistryOps.class.getMethod(name, ResourceKey.class);
                Object result = m.invoke(null, biomeKey);
                if (result == null) continue;
                AlviDor.LOGGER.info("[BiomeSource] RegistryOps.retrieveGetter resolved via method name '{}'", name);
                // retrieveGetter is generic over the element type, so the reflective result must
                // be cast to the Biome-typed builder.
                return (RecordCodecBuilder<KenshiBiomeSource, HolderGetter<Biome>>) result;
            } catch (Exception e) {
                AlviDor.LOGGER.warn("[BiomeSource] RegistryOps.{} failed: {}", name, e.getMessage());
            }
        }
        AlviDor.LOGGER.error("[BiomeSource] FATAL: Cannot resolve RegistryOps.retrieveGetter — neither Mojang nor SRG name worked. RegistryOps methods: {}",
                Arrays.stream(RegistryOps.class.getMethods()).map(Method::getName).toArray());
        throw new RuntimeException("[AlviDor] Cannot resolve RegistryOps.retrieveGetter — neither 'retrieveGetter' nor 'm_255175_' found in " + RegistryOps.class.getName());
    }

    /**
     * Static-ссылка на последний сконструированный инстанс.
     */
    private static volatile KenshiBiomeSource activeInstance;

    public static KenshiBiomeSource getActiveInstance() {
        return activeInstance;
    }

    /**
     * Сбрасывает {@link #activeInstance}.
     */
    public static void clearActive() {
        activeInstance = null;
    }

    /** {@code true}, если источник создан с параметром {@code continents}. */
    private final boolean continents;

    public boolean isContinentsWorld() {
        return continents;
    }

    /**
     * Возвращает {@link KenshiBiomeSource} мира, если его генератор использует наш тип
     * источника биомов, иначе {@code null}.
     */
    @Nullable
    public static KenshiBiomeSource of(ServerLevel level) {
        BiomeSource bs = level.m_7726_().m_8481_().m_62218_();
        return bs instanceof KenshiBiomeSource k ? k : null;
    }

    private final long seedOffset;
    private final int islandScale;
    /**
     * Каждый биом из {@link KenshiBiomeType} разрешён заранее: {@link Biome}-ключ -> {@link Holder}.
     * Отсутствующие в реестре биомы при выборке заменяются на {@link #fallbackOcean}.
     */
    private final Map<ResourceKey<Biome>, Holder<Biome>> biomeByKey;
    private final Holder<Biome> fallbackOcean;

    public KenshiBiomeSource(long seedOffset, int islandScale, boolean continents, HolderGetter<Biome> biomeGetter) {
        this.seedOffset = seedOffset;
        // A non-default island_scale from saved data is only logged. The field is always set to
        // WorldScale.ISLAND_SCALE, so the decoded value never affects lookups.
        if (islandScale != WorldScale.ISLAND_SCALE) {
            AlviDor.LOGGER.warn(
                    "[BiomeSource] island_scale={} из данных мира приведён к {} (единый масштаб WorldScale.FACTOR={})",
                    islandScale, WorldScale.ISLAND_SCALE, 1.5);
        }
        this.islandScale = WorldScale.ISLAND_SCALE;
        this.continents = continents;
        // Every construction overwrites activeInstance, so it refers to the most recently built
        // source. This happens before the biome map is filled.
        activeInstance = this;
        // Runs on each construction, so the last constructed source decides the continents flag
        // handed to KenshiBiomeComputer.
        KenshiBiomeComputer.setContinents(continents);
        AlviDor.LOGGER.info("[BiomeSource] Constructing KenshiBiomeSource (seedOffset={}, islandScale={})", seedOffset, this.islandScale);

        Map<ResourceKey<Biome>, Holder<Biome>> map = new LinkedHashMap<>();
        int missing = 0;
        for (KenshiBiomeType type : KenshiBiomeType.values()) {
            ResourceKey<Biome> key = type.getBiomeKey();
            // Several types can share one biome key. Only the first type looks it up, so each key
            // is fetched and logged once. LinkedHashMap keeps enum order for the m_274359_ stream.
            if (map.containsKey(key)) continue;
            // A key absent from the registry yields an empty Optional. It is counted as missing
            // instead of failing construction.
            Optional<Holder.Reference<Biome>> holder = biomeGetter.m_254902_(key);
            if (holder.isPresent()) {
                map.put(key, holder.get());
            } else {
                AlviDor.LOGGER.warn("[BiomeSource] Biome NOT FOUND in registry: {} ({})", type.name(), key.m_135782_());
                missing++;
            }
        }
        this.biomeByKey = Collections.unmodifiableMap(map);
        // Stays null if OCEAN's key is not in the registry. The constructor still completes and
        // only logs an error.
        this.fallbackOcean = map.get(KenshiBiomeType.OCEAN.getBiomeKey());
        AlviDor.LOGGER.info("[BiomeSource] Resolved {}/{} biomes. Missing: {}. Fallback ocean: {}",
                map.size(), KenshiBiomeType.values().length, missing,
                fallbackOcean != null ? fallbackOcean.m_203543_().map(k -> k.m_135782_().toString()).orElse("?") : "NULL — will NPE!");
        if (fallbackOcean == null) {
            AlviDor.LOGGER.error("[BiomeSource] OCEAN biome not resolved — fallback is null. minecraft:ocean must be in registry!");
        }
    }

    /** Зарегистрировать codec в {@code BuiltInRegistries.BIOME_SOURCE}. Один раз. */
    @SuppressWarnings("unchecked")
    public static void register() {
        Registry<BiomeSource> reg = (Registry<BiomeSource>) SrgSafeVanilla.getBuiltInField("BIOME_SOURCE", "f_256737_");
        SrgSafeVanilla.register(reg, ID, getCodec());
        AlviDor.LOGGER.info("[AlviDor] Registered biome source '{}'", ID);
    }

    // ---- BiomeSource contract --------------------------------------------------

    /** Все разрешённые биомы этого источника. */
    @Override
    protected Stream<Holder<Biome>> m_274359_() {
        return biomeByKey.values().stream();
    }

    @Override
    protected Codec<? extends BiomeSource> m_5820_() {
        return getCodec();
    }

    /**
     * Биом в quart-координатах. {@code quartY} игнорируется — точки на одной (X, Z)
     * всегда получают одинаковый биом независимо от высоты.
     */
    @Override
    public Holder<Biome> m_203407_(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        // quart -> block (назад) — границы quart выровнены по 4 block
        int blockX = quartX << 2;
        int blockZ = quartZ << 2;

        // The quart's corner block is used (quart -3 → block -12, since << 2 multiplies by 4 and
        // keeps the sign). quartY takes no part.
        KenshiBiomeType type = KenshiBiomeComputer.biomeAt(seedOffset, islandScale, blockX, blockZ);
        // Types whose key was not resolved in the constructor get fallbackOcean instead.
        return biomeByKey.getOrDefault(type.getBiomeKey(), fallbackOcean);
    }

    // ---- Bookkeeping helpers --------------------------------------------------

    /** Категория биома в блочной точке {@code (x, z)}. */
    public KenshiBiomeType biomeTypeAt(int blockX, int blockZ) {
        return KenshiBiomeComputer.biomeAt(seedOffset, islandScale, blockX, blockZ);
    }

    /**
     * Биом ячейки {@code (cellX, cellZ)} напрямую через {@link KenshiBiomeComputer#hashToBiome}.
     */
    public KenshiBiomeType hashBiomeAt(int cellX, int cellZ) {
        // Takes cell coordinates directly, so islandScale plays no part here.
        return KenshiBiomeComputer.hashToBiome(seedOffset, cellX, cellZ);
    }

    /** Координаты ячейки для блочной точки {@code (x, z)} при текущем {@code islandScale}. */
    public int[] cellOf(int blockX, int blockZ) {
        // floorDiv rounds toward negative infinity. With a scale of 100, block -1 falls in cell
        // -1, not 0. The max(1, …) prevents division by zero.
        final int cs = Math.max(1, islandScale);
        return new int[]{Math.floorDiv(blockX, cs), Math.floorDiv(blockZ, cs)};
    }

    /** Центр ячейки в block-координатах (для диагностики). */
    public double[] cellCenter(int cx, int cz) {
        final double cs = Math.max(1, islandScale);
        // Example with a scale of 100: cell -1 has its centre at -100 + 50 = -50.
        return new double[]{cx * cs + cs * 0.5, cz * cs + cs * 0.5};
    }

    public int getIslandScale() {
        return islandScale;
    }

    public long getSeedOffset() {
        return seedOffset;
    }
}
