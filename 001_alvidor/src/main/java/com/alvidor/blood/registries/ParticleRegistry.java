package com.alvidor.blood.registries;

import com.alvidor.blood.client.particle.drip.BloodDripParticleType;
import com.alvidor.blood.client.particle.spatter.BloodSpatterParticleType;
import com.alvidor.blood.client.particle.spray.BloodSprayParticleType;

import net.minecraft.core.particles.ParticleType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Particle types of the blood module. {@link com.alvidor.blood.KenshiBlood#init} binds the register
 * to the mod bus.
 */
public final class ParticleRegistry {

    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "alvidor");

    public static final RegistryObject<BloodDripParticleType> BLOOD_DRIP_PARTICLE =
            PARTICLES.register("blood_drip", () -> new BloodDripParticleType(false));
    public static final RegistryObject<BloodSpatterParticleType> BLOOD_SPATTER_PARTICLE =
            PARTICLES.register("blood_spatter", () -> new BloodSpatterParticleType(false));
    /** Spray options map to this type; its provider picks a drip, spatter or other variant. */
    public static final RegistryObject<BloodSprayParticleType> BLOOD_EMITTER =
            PARTICLES.register("blood_emitter", () -> new BloodSprayParticleType(false));

    private ParticleRegistry() {}
}
