/*
 * Builds the two Ashlands carvers on one CarverConfiguration codec and registers them in the
 * built-in carver registry as alvidor:ashland_void and alvidor:ashland_deep.
 */
package com.alvidor.worldgen;

import com.alvidor.AlviDor;
import com.alvidor.worldgen.carver.AshlandDeepCarver;
import com.alvidor.worldgen.carver.AshlandVoidCarver;
import com.mojang.serialization.MapCodec;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.carver.CarverConfiguration;
import net.minecraft.world.level.levelgen.carver.WorldCarver;

/**
 * Registers the Kenshi Ashlands carvers into {@code BuiltInRegistries.CARVER}.
 */
public final class KenshiCarvers {

    public static void register() {
        AlviDor.LOGGER.info("[KenshiCarvers] Resolving CarverConfiguration.CODEC...");
        // Both carvers share this codec, so their configuration data has the same shape.
        MapCodec<CarverConfiguration> codec = SrgSafeVanilla.getCarverConfigurationCodec();

        WorldCarver<CarverConfiguration> ashlandVoid = new AshlandVoidCarver(codec.codec());
        WorldCarver<CarverConfiguration> ashlandDeep = new AshlandDeepCarver(codec.codec());

        // The registry is looked up by field name, with two candidate names passed.
        Object registry = SrgSafeVanilla.getBuiltInField("CARVER", "f_257001_");
        SrgSafeVanilla.register(registry, new ResourceLocation("alvidor", "ashland_void"), ashlandVoid);
        SrgSafeVanilla.register(registry, new ResourceLocation("alvidor", "ashland_deep"), ashlandDeep);

        AlviDor.LOGGER.info("[AlviDor] Registered Ashlands carvers.");
    }

    /**
     * The class cannot be instantiated; only the static register() is used.
     */
    private KenshiCarvers() {}
}
