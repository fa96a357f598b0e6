/*
 * Runs the mod's worldgen registrations as the last step of BuiltInRegistries static
 * initialization, in four groups: density function types, the biome source codec, carvers, then
 * features. Each group sits in its own try block that logs which group failed and rethrows. A
 * failure therefore stops every later group and propagates out of the static initializer.
 */
package com.alvidor.mixin;

import com.alvidor.worldgen.KenshiArmOfOkranTerrainFunction;
import com.alvidor.worldgen.KenshiBiomeElevationFunction;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiBorderZoneTerrainFunction;
import com.alvidor.worldgen.KenshiCarvers;
import com.alvidor.worldgen.KenshiFeatures;
import com.alvidor.worldgen.KenshiFogIslandsTerrainFunction;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;

import net.minecraft.core.registries.BuiltInRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * AlviDor mixin — registers DensityFunction types, the BiomeSource
 * codec, carvers and features directly at the end of the
 * BuiltInRegistries static initializer.
 */
@Mixin(BuiltInRegistries.class)
public class BuiltInRegistriesMixin {

    private static final Logger LOG = LogManager.getLogger("AlviDor/Mixin");

    /**
     * TAIL places this after the rest of the static initializer, so the registries being filled
     * already exist when the register calls run.
     */
    @Inject(method = "<clinit>", at = @At("TAIL"))
    private static void alvidor$registerBiomeSourceCodec(CallbackInfo ci) {
        LOG.info("[AlviDor Mixin] BuiltInRegistries.<clinit> TAIL — starting AlviDor registrations");

        try {
            LOG.info("[AlviDor Mixin] Registering DensityFunction types...");
            // These five calls share one try block, so the failure message cannot tell which one
            // threw; only the attached stack trace does.
            KenshiBiomeElevationFunction.register();
            KenshiArmOfOkranTerrainFunction.register();
            KenshiBorderZoneTerrainFunction.register();
            KenshiFogIslandsTerrainFunction.register();
            KenshiTerrainDensityFunction.register();
            LOG.info("[AlviDor Mixin] DensityFunction types registered OK");
        } catch (Throwable t) {
            LOG.error("[AlviDor Mixin] FAILED to register DensityFunction types", t);
            // Rethrowing lets the error escape BuiltInRegistries initialization, which the JVM
            // reports as a failed class initialization instead of continuing with registrations
            // half done.
            throw t;
        }

        try {
            LOG.info("[AlviDor Mixin] Registering BiomeSource codec...");
            KenshiBiomeSource.register();
            LOG.info("[AlviDor Mixin] BiomeSource codec registered OK");
        } catch (Throwable t) {
            LOG.error("[AlviDor Mixin] FAILED to register BiomeSource codec", t);
            throw t;
        }

        try {
            LOG.info("[AlviDor Mixin] Registering Carvers...");
            KenshiCarvers.register();
            LOG.info("[AlviDor Mixin] Carvers registered OK");
        } catch (Throwable t) {
            LOG.error("[AlviDor Mixin] FAILED to register Carvers", t);
            throw t;
        }

        try {
            LOG.info("[AlviDor Mixin] Registering Features...");
            KenshiFeatures.register();
            LOG.info("[AlviDor Mixin] Features registered OK");
        } catch (Throwable t) {
            LOG.error("[AlviDor Mixin] FAILED to register Features", t);
            throw t;
        }

        LOG.info("[AlviDor Mixin] All registrations complete.");
    }
}
