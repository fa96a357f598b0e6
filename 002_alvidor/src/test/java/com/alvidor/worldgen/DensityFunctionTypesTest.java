package com.alvidor.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.Registry;
import net.minecraft.world.level.levelgen.DensityFunction;

import org.junit.jupiter.api.Test;

/**
 * Worldgen: the density function types register into the built-in registry, as
 * BuiltInRegistriesMixin does first at start; the biome elevation function lifts only its own biome.
 */
class DensityFunctionTypesTest {

    @Test
    void typesRegisterAndElevationFollowsTheBiome() {
        KenshiBiomeElevationFunction.register();
        KenshiArmOfOkranTerrainFunction.register();
        KenshiBorderZoneTerrainFunction.register();
        KenshiFogIslandsTerrainFunction.register();
        Registry<Object> types = SrgSafeVanilla.getRegistryByKeyPath("worldgen/density_function_type");
        assertTrue(types.m_7804_(KenshiArmOfOkranTerrainFunction.ID));
        assertTrue(types.m_7804_(KenshiBorderZoneTerrainFunction.ID));
        assertTrue(types.m_7804_(KenshiFogIslandsTerrainFunction.ID));
        assertSame(KenshiBiomeElevationFunction.KEYED_CODEC.f_216232_(), types.m_7745_(KenshiBiomeElevationFunction.ID));

        // The function gives its amplitude exactly where the biome computer finds its biome, else 0.
        KenshiBiomeType here = KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE, 100, 200);
        KenshiBiomeType other = here == KenshiBiomeType.OCEAN ? KenshiBiomeType.DARK_WATERS : KenshiBiomeType.OCEAN;
        DensityFunction.FunctionContext at = new DensityFunction.FunctionContext() {
            @Override public int m_207115_() { return 100; }
            @Override public int m_207113_() { return 200; }
        };
        assertEquals(0.5, new KenshiBiomeElevationFunction(here.name(), 0.5, 0L, WorldScale.ISLAND_SCALE).m_207386_(at));
        assertEquals(0.0, new KenshiBiomeElevationFunction(other.name(), 0.5, 0L, WorldScale.ISLAND_SCALE).m_207386_(at));
    }
}
