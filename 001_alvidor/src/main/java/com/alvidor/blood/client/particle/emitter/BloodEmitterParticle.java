package com.alvidor.blood.client.particle.emitter;

import com.alvidor.blood.client.particle.spray.BloodSprayParticleOptions;
import com.alvidor.config.KenshiClientConfig;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

/**
 * Namespace for the emitter particle's shared pieces. The emitter spawns no sprite
 * particles itself; it only rolls a random {@link VariantFactory}.
 */
@OnlyIn(Dist.CLIENT)
public class BloodEmitterParticle {

    /**
     * Builds one concrete blood particle variant from the emit parameters.
     */
    @FunctionalInterface
    public interface VariantFactory {
        /**
         * Receives the emit parameters exactly as the provider got them, so every variant sees the
         * same position, velocity and options.
         */
        Particle create(BloodSprayParticleOptions options, ClientLevel level,
                        double x, double y, double z, double xd, double yd, double zd);
    }

    /**
     * Holds only nested types and is never instantiated.
     */
    private BloodEmitterParticle() {}

    /** Factory handed to the particle engine. */
    @OnlyIn(Dist.CLIENT)
    public record Provider(List<VariantFactory> variants)
            implements ParticleProvider<BloodSprayParticleOptions> {

        @Override
        public Particle m_6966_(@NotNull BloodSprayParticleOptions options, @NotNull ClientLevel level,
                                double x, double y, double z, double xd, double yd, double zd) {
            // The flag is read on every emit, so turning blood off stops new particles at once.
            // Returning null spawns nothing.
            if (!KenshiClientConfig.bloodEnabled)
                return null;
            // One variant is chosen per emit by an index drawn over the list's size, so adding a
            // factory changes every variant's share.
            final VariantFactory factory = variants.get(level.f_46441_.m_188503_(variants.size()));
            return factory.create(options, level, x, y, z, xd, yd, zd);
        }
    }
}
