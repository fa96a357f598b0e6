/*
 * Registers AlviDor's world-generation types once BuiltInRegistries finishes its static
 * initialiser, so they exist before any registry lookups that follow class initialisation.
 * Registration runs in four groups in a fixed order: density functions, then the biome source
 * codec, then carvers, then features. Each group is logged before and after, and a failure in any
 * group is logged and rethrown, which stops every later group from running.
 */
package com.alvidor.mixin.world;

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
 * Хук на конец {@code <clinit>} BuiltInRegistries: регистрирует типы DensityFunction,
 * codec BiomeSource, карверы и фичи AlviDor. Ошибка любой группы логируется и пробрасывается.
 */
@Mixin(BuiltInRegistries.class)
public class BuiltInRegistriesMixin {

    /**
     * Shared logger name for all registration messages, so the whole registration sequence can be
     * filtered by one name.
     */
    private static final Logger LOG = LogManager.getLogger("AlviDor/Mixin");

    /**
     * Injecting at TAIL of the static initialiser means the vanilla registries already exist when
     * the AlviDor register calls run.
     */
    @Inject(method = "<clinit>", at = @At("TAIL"))
    private static void alvidor$registerBiomeSourceCodec(CallbackInfo ci) {
        LOG.info("[AlviDor Mixin] BuiltInRegistries.<clinit> TAIL — starting AlviDor registrations");

        // All five density function register calls share one try, so a failure in any one skips
        // the rest of that group and every later group.
        try {
            LOG.info("[AlviDor Mixin] Registering DensityFunction types...");
            KenshiBiomeElevationFunction.register();
            KenshiArmOfOkranTerrainFunction.register();
            KenshiBorderZoneTerrainFunction.register();
            KenshiFogIslandsTerrainFunction.register();
            KenshiTerrainDensityFunction.register();
            LOG.info("[AlviDor Mixin] DensityFunction types registered OK");
        } catch (Throwable t) {
            LOG.error("[AlviDor Mixin] FAILED to register DensityFunction types", t);
            // Rethrowing makes the error escape BuiltInRegistries' static initialiser, so the
            // class fails to initialise rather than continuing with a partly registered world
            // generator.
            throw t;
        }

        // Runs only after every density function type registered without throwing.
        try {
            LOG.info("[AlviDor Mixin] Registering BiomeSource codec...");
            KenshiBiomeSource.register();
            LOG.info("[AlviDor Mixin] BiomeSource codec registered OK");
        } catch (Throwable t) {
            LOG.error("[AlviDor Mixin] FAILED to register BiomeSource codec", t);
            throw t;
        }

        // Carvers are registered only after the biome source codec succeeded.
        try {
            LOG.info("[AlviDor Mixin] Registering Carvers...");
            KenshiCarvers.register();
            LOG.info("[AlviDor Mixin] Carvers registered OK");
        } catch (Throwable t) {
            LOG.error("[AlviDor Mixin] FAILED to register Carvers", t);
            throw t;
        }

        // Features run last; reaching this group means all three earlier groups finished without
        // throwing.
        try {
            LOG.info("[AlviDor Mixin] Registering Features...");
            KenshiFeatures.register();
            LOG.info("[AlviDor Mixin] Features registered OK");
        } catch (Throwable t) {
            LOG.error("[AlviDor Mixin] FAILED to register Features", t);
            throw t;
        }

        // Logged only when all four groups returned normally.
        LOG.info("[AlviDor Mixin] All registrations complete.");
    }
}
