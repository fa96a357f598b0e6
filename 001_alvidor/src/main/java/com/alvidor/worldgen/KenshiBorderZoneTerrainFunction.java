/*
 * Shapes BORDER_ZONE terrain as four flat plateau levels joined by short smoothstep ramps, all
 * built from one fbm sample. The base class scales the shape by the local BORDER_ZONE share and by
 * amplitude, and register() exposes the codec as alvidor:border_zone_terrain.
 */
package com.alvidor.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Density function <b>{@code alvidor:border_zone_terrain}</b> — ступенчатый
 * рельеф из плато для биома BORDER_ZONE.
 *
 * <p>Наследует {@link KenshiRegionTerrainFunction} (многосэмпловая маска влияния
 * биома).</p>
 */
public final class KenshiBorderZoneTerrainFunction extends KenshiRegionTerrainFunction {

    public static final ResourceLocation ID = new ResourceLocation("alvidor", "border_zone_terrain");

    public static final MapCodec<KenshiBorderZoneTerrainFunction> MAP_CODEC =
            RecordCodecBuilder.mapCodec(i -> i.group(
                            Codec.DOUBLE.fieldOf("amplitude").forGetter(f -> f.amplitude),
                            Codec.LONG.optionalFieldOf("seed_offset", 0L).forGetter(f -> f.seedOffset),
                            Codec.INT.optionalFieldOf("island_scale", WorldScale.ISLAND_SCALE).forGetter(f -> f.islandScale))
                    .apply(i, KenshiBorderZoneTerrainFunction::new));

    public static final KeyDispatchDataCodec<KenshiBorderZoneTerrainFunction> KEYED_CODEC =
            KeyDispatchDataCodec.m_216238_(MAP_CODEC);

    public KenshiBorderZoneTerrainFunction(double amplitude, long seedOffset, int islandScale) {
        // If the base cannot match this name to a KenshiBiomeType, it returns 0 for every sample.
        super(amplitude, seedOffset, islandScale, "BORDER_ZONE");
    }

    @Override public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() {
        return KEYED_CODEC;
    }

    public static void register() {
        Object reg = SrgSafeVanilla.getDensityFunctionTypesRegistry();
        SrgSafeVanilla.register(reg, ID, KEYED_CODEC.f_216232_());
    }

    /** Многоуровневость с резкими переходами — уступы/плато. */
    @Override
    protected double computeRegionShape(int blockX, int blockZ) {
        // The period is 0.6 × islandScale, floored at 1 so that a zero islandScale cannot divide
        // by zero.
        double scale = Math.max(1, islandScale * 0.6);
        double raw = KenshiBiomeComputer.fbm(seedOffset ^ 0xB07DE5C0A1B2C3D4L,
                blockX / scale, blockZ / scale, 5);
        double base = (raw + 1.0) / 2.0;
        // 4 уровня плато с плоскими вершинами; переход к следующему уровню
        // только в последней доле EDGE каждого уровня (smoothstep)
        final double EDGE = 0.35;
        double f = base * 4.0;
        double tier = Math.floor(f);
        double frac = f - tier;
        // The ramp runs only over the last 35% of a level. For example, base 0.7 gives f = 2.8,
        // tier 2, frac 0.8 and t ≈ 0.43.
        double t = Math.max(0.0, Math.min(1.0, (frac - (1.0 - EDGE)) / EDGE));
        // Smoothstep eases the ramp: base 0.7 gives 0.25 + (2 + 0.39)/4 ≈ 0.85, while base 0.6 (t
        // = 0) stays flat at 0.75.
        double leveled = 0.25 + (tier + t * t * (3.0 - 2.0 * t)) / 4.0;
        // Tier 3 already reaches 1.0 and base 1 would give 1.25, so the cap keeps output within
        // 0.25..1 for base in 0..1.
        return Math.min(1.0, leveled);
    }
}
