/*
 * Ties BloodDripParticleOptions to a particle type: its DESERIALIZER goes to the ParticleType
 * constructor along with overrideLimiter, and m_7652_ returns its CODEC.
 */
package com.alvidor.blood.client.particle.drip;

import com.mojang.serialization.Codec;

import net.minecraft.core.particles.ParticleType;

import org.jetbrains.annotations.NotNull;

public class BloodDripParticleType extends ParticleType<BloodDripParticleOptions> {
    public BloodDripParticleType(boolean overrideLimiter) {
        super(overrideLimiter, BloodDripParticleOptions.DESERIALIZER);
    }

    public @NotNull Codec<BloodDripParticleOptions> m_7652_() {
        return BloodDripParticleOptions.CODEC;
    }
}
