/*
 * Defines a tumbleweed particle and its provider. The provider samples the world wind at 0.5
 * strength, ten times the fog's, and uses it as the horizontal motion. The constructor sets the
 * full configured gravity, a lifetime of 100 to 159 ticks, fixed colour values, an alpha of 1.0
 * and a small random size that does not depend on config. The base class handles the live count.
 */
package com.alvidor.weather.particle;

import com.alvidor.weather.WeatherConfig;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A dry tumbleweed rolling over the dust plains before the wind, falling by {@code shrub.gravity}.
 */
public class ShrubParticle extends WeatherParticle {

    protected ShrubParticle(ClientLevel level, double x, double y, double z, double[] wind, SpriteSet sprites) {
        // No vertical motion at the start; gravity alone brings it down.
        super(level, x, y, z, wind[0], 0, wind[1]);
        // Unlike fog, gravity is not scaled down, so at equal config values a shrub falls ten
        // times faster.
        this.f_107226_ = WeatherConfig.shrub.gravity;
        // 5 to 8 seconds.
        this.f_107225_ = 100 + (int) (level.f_46441_.m_188501_() * 60);
        this.f_107227_ = 0.62f;
        this.f_107228_ = 0.5f;
        this.f_107229_ = 0.32f;
        this.f_107230_ = 1.0f;
        // Ranges from 0.25 to 0.4: a random draw of 0.5 gives 0.325.
        this.f_107663_ = 0.25f + 0.15f * level.f_46441_.m_188501_();
        m_108335_(sprites);
    }

    @OnlyIn(Dist.CLIENT)
    public record DefaultFactory(SpriteSet spriteSet) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
            // Shrubs roll faster than the sand blows: they catch the whole wind.
            return new ShrubParticle(level, x, y, z, wind(level, 0.5f), this.spriteSet);
        }
    }
}
