package com.alvidor.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Density function <b>{@code alvidor:biome_elevation}</b> — возвращает
 * {@code amplitude} в колоннах, где биом по (X, Z) совпадает с заданным
 * {@code biome}, иначе 0.
 *
 * <p>Биом-проверка — через {@link KenshiBiomeComputer} по 2D-позиции
 * (FunctionContext X/Z, без blockY): биом одинаков для всей вертикальной колонки.</p>
 */
public final class KenshiBiomeElevationFunction implements DensityFunction.SimpleFunction {

    public static final ResourceLocation ID = new ResourceLocation("alvidor", "biome_elevation");

    public static final MapCodec<KenshiBiomeElevationFunction> MAP_CODEC =
            RecordCodecBuilder.mapCodec(i -> i.group(
                            Codec.STRING.fieldOf("biome").forGetter(f -> f.biome),
                            Codec.DOUBLE.fieldOf("amplitude").forGetter(f -> f.amplitude),
                            Codec.LONG.optionalFieldOf("seed_offset", 0L).forGetter(f -> f.seedOffset),
                            Codec.INT.optionalFieldOf("island_scale", WorldScale.ISLAND_SCALE).forGetter(f -> f.islandScale))
                    .apply(i, KenshiBiomeElevationFunction::new));

    public static final KeyDispatchDataCodec<KenshiBiomeElevationFunction> KEYED_CODEC =
            KeyDispatchDataCodec.m_216238_(MAP_CODEC);

    private final String biome;
    private final double amplitude;
    private final long seedOffset;
    private final int islandScale;
    /** Ordinal {@link KenshiBiomeType} или -1 (→ всегда 0). Резолвится один раз в конструкторе из {@link #biome}. */
    private final int targetOrdinal;

    public KenshiBiomeElevationFunction(String biome, double amplitude, long seedOffset, int islandScale) {
        this.biome = biome;
        this.amplitude = amplitude;
        this.seedOffset = seedOffset;
        this.islandScale = islandScale;
        int ordinal = -1;
        // valueOf throws IllegalArgumentException for a name that is not a KenshiBiomeType
        // constant. The catch leaves the ordinal at -1, so a misspelled "biome" in data still
        // decodes and the function yields 0 everywhere.
        try {
            ordinal = KenshiBiomeType.valueOf(biome).ordinal();
        } catch (IllegalArgumentException ignored) { }
        this.targetOrdinal = ordinal;
    }

    @Override
    public double m_207386_(FunctionContext ctx) {
        if (targetOrdinal < 0) return 0.0; // неизвестный биом — не влияем на высоту (нет крэша)
        // Only X and Z reach the biome lookup, so every Y in a column gets the same value. The
        // result is either exactly amplitude or exactly 0.
        var b = KenshiBiomeComputer.biomeAt(seedOffset, islandScale, ctx.m_207115_(), ctx.m_207113_());
        return b.ordinal() == targetOrdinal ? amplitude : 0.0;
    }

    /**
     * The bounds match the two values m_207386_ can return: 0 and amplitude.
     */
    @Override public double m_207402_() { return Math.min(0.0, amplitude); }
    @Override public double m_207401_() { return Math.max(0.0, amplitude); }

    @Override public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() { return KEYED_CODEC; }

    public static void register() {
        Object reg = SrgSafeVanilla.getDensityFunctionTypesRegistry();
        SrgSafeVanilla.register(reg, ID, KEYED_CODEC.f_216232_());
    }
}
