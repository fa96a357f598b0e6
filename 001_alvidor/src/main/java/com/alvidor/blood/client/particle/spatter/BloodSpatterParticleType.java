/*
 * Binds the spatter options' deserializer and codec to one particle type; the constructor's flag
 * is passed unchanged to ParticleType, and m_7652_ always returns the shared codec.
 */
package com.alvidor.blood.client.particle.spatter;

import com.mojang.serialization.Codec;

import net.minecraft.core.particles.ParticleType;

import org.jetbrains.annotations.NotNull;

public class BloodSpatterParticleType extends ParticleType<BloodSpatterParticleOptions> {
    public BloodSpatterParticleType(boolean overrideLimiter) {
        super(overrideLimiter, BloodSpatterParticleOptions.DESERIALIZER);
    }

    @Override
    public @NotNull Codec<BloodSpatterParticleOptions> m_7652_() {
        return BloodSpatterParticleOptions.CODEC;
    }
}
