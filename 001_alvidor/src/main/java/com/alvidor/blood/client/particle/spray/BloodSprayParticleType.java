/*
 * Binds the spray options' deserializer and codec to one particle type; the constructor's flag is
 * passed unchanged to ParticleType, and m_7652_ always returns the shared codec.
 */
package com.alvidor.blood.client.particle.spray;

import com.mojang.serialization.Codec;

import net.minecraft.core.particles.ParticleType;

import org.jetbrains.annotations.NotNull;

public class BloodSprayParticleType extends ParticleType<BloodSprayParticleOptions> {
    public BloodSprayParticleType(boolean overrideLimiter) {
        super(overrideLimiter, BloodSprayParticleOptions.DESERIALIZER);
    }

    @Override
    public @NotNull Codec<BloodSprayParticleOptions> m_7652_() {
        return BloodSprayParticleOptions.CODEC;
    }
}
