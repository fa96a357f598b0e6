/*
 * Builds a density-function terrain shape by blending two ridged fractal noise layers, each
 * sampled at a horizontal scale taken from the island scale. The superclass gets the amplitude,
 * seed offset, island scale and region tag, and this class overrides its shape hook. Call register
 * once so the codec enters the density-function type registry.
 */
package com.alvidor.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

public final class KenshiArmOfOkranTerrainFunction extends KenshiRegionTerrainFunction {
    public static final ResourceLocation ID = new ResourceLocation("alvidor", "arm_of_okran_terrain");
    /**
     * Only amplitude is required; seed_offset defaults to 0 and island_scale to
     * WorldScale.ISLAND_SCALE.
     */
    public static final MapCodec<KenshiArmOfOkranTerrainFunction> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.DOUBLE.fieldOf("amplitude").forGetter(function -> function.amplitude),
            Codec.LONG.optionalFieldOf("seed_offset", 0L).forGetter(function -> function.seedOffset),
            Codec.INT.optionalFieldOf("island_scale", WorldScale.ISLAND_SCALE).forGetter(function -> function.islandScale)
    ).apply(instance, KenshiArmOfOkranTerrainFunction::new));
    public static final KeyDispatchDataCodec<KenshiArmOfOkranTerrainFunction> KEYED_CODEC =
            KeyDispatchDataCodec.m_216238_(MAP_CODEC);

    public KenshiArmOfOkranTerrainFunction(double amplitude, long seedOffset, int islandScale) {
        super(amplitude, seedOffset, islandScale, "ARM_OF_OKRAN");
    }

    public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() {
        return KEYED_CODEC;
    }

    public static void register() {
        Object registry = SrgSafeVanilla.getDensityFunctionTypesRegistry();
        SrgSafeVanilla.register(registry, ID, KEYED_CODEC.f_216232_());
    }

    // Broad ridged noise plus a finer ridged layer, capped at 1.0.
    @Override
    protected double computeRegionShape(int blockX, int blockZ) {
        // The divisor is 35% of islandScale, floored at 1 so a zero or negative scale can't divide
        // by zero. For example, islandScale 1000 gives 350 blocks per noise unit.
        double continental = KenshiBiomeComputer.ridgedFbm(seedOffset ^ 0xA1B2C3D4E5F60718L, blockX / Math.max(1.0, islandScale * 0.35), blockZ / Math.max(1.0, islandScale * 0.35), 4);
        // This layer uses a different XOR constant, so its seed is separate from the first layer.
        // At 12% of the scale it is finer: islandScale 1000 gives 120.
        double backbone = KenshiBiomeComputer.ridgedFbm(seedOffset ^ 0x718293A4B5C6D7E8L, blockX / Math.max(1.0, islandScale * 0.12), blockZ / Math.max(1.0, islandScale * 0.12), 2);
        // For example, two full ridges give 0.72 + 0.35 = 1.07, which is clamped to 1.0.
        return Math.min(1.0, continental * 0.72 + backbone * 0.35);
    }
}
