/*
 * Registers the mod's weather particle types under the alvidor namespace and holds the live
 * counters the spawners compare against their caps.
 */
package com.alvidor.weather;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Weather subsystem: particle type registrations and the live particle counters.
 */
public final class KenshiWeather {
    private KenshiWeather() {}

    /**
     * The RegistryObjects below resolve only after this register has been attached to the mod
     * event bus and registration has run; calling get() before that fails.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "alvidor");

    public static final RegistryObject<SimpleParticleType> DUST =
            PARTICLES.register("dust", () -> new SimpleParticleType(false) {});
    public static final RegistryObject<SimpleParticleType> SHRUB =
            PARTICLES.register("shrub", () -> new SimpleParticleType(false) {});
    public static final RegistryObject<SimpleParticleType> FOG =
            PARTICLES.register("fog", () -> new SimpleParticleType(false) {});
    public static final RegistryObject<SimpleParticleType> GROUND_FOG =
            PARTICLES.register("ground_fog", () -> new SimpleParticleType(false) {});
    public static final RegistryObject<SimpleParticleType> AMBIENT_DUST =
            PARTICLES.register("ambient_dust", () -> new SimpleParticleType(false) {});
    public static final RegistryObject<SimpleParticleType> AMBIENT_SPORE =
            PARTICLES.register("ambient_spore", () -> new SimpleParticleType(false) {});
    public static final RegistryObject<SimpleParticleType> AMBIENT_HAZE =
            PARTICLES.register("ambient_haze", () -> new SimpleParticleType(false) {});

    /** Live weather particle count. */
    public static int particleCount = 0;
    /**
     * These plain static ints act as soft caps for the spawners: particleCount is compared with
     * WeatherConfig.maxParticleAmount, fogCount with WeatherConfig.groundFog.density, and
     * ambientCount with the CAP in AmbientParticleSpawner.
     */
    public static int fogCount = 0;
    public static int ambientCount = 0;
}
