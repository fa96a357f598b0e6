/*
 * Declares the mod's own particle types in a Forge deferred register and hooks that register to an
 * event bus, so a type such as SPARK exists only after register has been called with that bus and
 * the registry event has run.
 */
package com.alvidor.combat.swing;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Our own particle types. */
public final class CombatParticles {

    private CombatParticles() {}

    /**
     * The "alvidor" namespace prefixes every id registered here, so SPARK's full id is
     * alvidor:kenshi_spark.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "alvidor");

    /** A spark particle. */
    public static final RegistryObject<SimpleParticleType> SPARK =
            PARTICLES.register("kenshi_spark", () -> new SimpleParticleType(false) {});

    public static void register(IEventBus bus) {
        // The deferred entries are created when the bus fires the registry event, so this call
        // must come before that event.
        PARTICLES.register(bus);
    }
}
