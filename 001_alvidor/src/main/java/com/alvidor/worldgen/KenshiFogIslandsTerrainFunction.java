/*
 * Shapes FOG_ISLANDS terrain from two ridged fbm layers, one broad and one fine. The base class
 * scales the result by the local FOG_ISLANDS share and by amplitude. The codec and register() put
 * the function into the density-function registry under alvidor:fog_islands_terrain.
 */
package com.alvidor.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Density function <b>{@code alvidor:fog_islands_terrain}</b> — ridged-шум
 * для биома FOG_ISLANDS: резкие гребни и пики.
 *
 * <p>Наследует {@link KenshiRegionTerrainFunction} (многосэмпловая маска влияния
 * биома).</p>
 */
public final class KenshiFogIslandsTerrainFunction extends KenshiRegionTerrainFunction {

    public static final ResourceLocation ID = new ResourceLocation("alvidor", "fog_islands_terrain");

    public static final MapCodec<KenshiFogIslandsTerrainFunction> MAP_CODEC =
            RecordCodecBuilder.mapCodec(i -> i.group(
                            Codec.DOUBLE.fieldOf("amplitude").forGetter(f -> f.amplitude),
                            Codec.LONG.optionalFieldOf("seed_offset", 0L).forGetter(f -> f.seedOffset),
                            Codec.INT.optionalFieldOf("island_scale", WorldScale.ISLAND_SCALE).forGetter(f -> f.islandScale))
                    .apply(i, KenshiFogIslandsTerrainFunction::new));

    public static final KeyDispatchDataCodec<KenshiFogIslandsTerrainFunction> KEYED_CODEC =
            KeyDispatchDataCodec.m_216238_(MAP_CODEC);

    public KenshiFogIslandsTerrainFunction(double amplitude, long seedOffset, int islandScale) {
        // If the base cannot find FOG_ISLANDS among the KenshiBiomeType names, the function
        // contributes 0 everywhere.
        super(amplitude, seedOffset, islandScale, "FOG_ISLANDS");
    }

    @Override public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() {
        return KEYED_CODEC;
    }

    public static void register() {
        Object reg = SrgSafeVanilla.getDensityFunctionTypesRegistry();
        SrgSafeVanilla.register(reg, ID, KEYED_CODEC.f_216232_());
    }

    /** Сумма двух слоёв ridged-шума, ограниченная сверху 1. */
    @Override
    protected double computeRegionShape(int blockX, int blockZ) {
        // Крупные гребни.
        double scale1 = Math.max(1, islandScale * 0.12);
        // Broad ridges use a period of 0.12 × islandScale (at least 1 block) and four octaves. The
        // seed is XORed with a constant different from the fine layer's, so the two layers do not
        // coincide.
        double r1 = KenshiBiomeComputer.ridgedFbm(seedOffset ^ 0xF061504D1A4DL,
                blockX / scale1, blockZ / scale1, 4);
        // Мелкие гребни.
        double scale2 = Math.max(1, islandScale * 0.05);
        // Fine ridges use a shorter period of 0.05 × islandScale, only two octaves, and their own
        // seed mix.
        double r2 = KenshiBiomeComputer.ridgedFbm(seedOffset ^ 0xC4BBE54DL,
                blockX / scale2, blockZ / scale2, 2);
        // The weights sum to 1.05, so two full ridges (r1 = r2 = 1) give 1.05, which is capped to
        // 1. For example, r1 = 0.5 and r2 = 0.4 give 0.4 + 0.1 = 0.5.
        return Math.min(1.0, r1 * 0.8 + r2 * 0.25);
    }
}
