package com.alvidor.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Конфигурация мода AlviDor.
 */
public final class KenshiConfig {

    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    /**
     * Масштаб биомов в блоках на ячейку сетки.
     * Biomes repeat infinitely — no island boundary.
     * Меньше = биомы чаще. Больше = просторнее.
     */
    public static final ForgeConfigSpec.IntValue ISLAND_SCALE = BUILDER
            .comment("Blocks per biome cell. Biomes repeat infinitely — no island boundary.",
                     "128 → ~8 chunks/biome  |  512 → ~32 chunks (default)  |  1024 → ~64 chunks")
            .defineInRange("islandScale", 512, 128, 2048);

    /**
     * Константа, добавляемая к сиду мира для шума размещения биомов Kenshi.
     */
    public static final ForgeConfigSpec.LongValue SEED_OFFSET = BUILDER
            .comment("Constant added to the world seed for Kenshi biome placement noise.")
            .defineInRange("seedOffset", 0L, Long.MIN_VALUE, Long.MAX_VALUE);

    /**
     * SPEC must be built after every define call; static fields initialize in text order, so a
     * value declared below this line would not be in the spec.
     */
    public static final ForgeConfigSpec SPEC = BUILDER.build();

    private KenshiConfig() {}
}
