/*
 * Defines a fog particle and its provider. The provider samples the world wind at 0.05 strength
 * and passes its x and z parts as the motion. The constructor then sets a weak settling pull, a
 * random lifetime, fixed colour and alpha values, a random size from config, and the sprite. The
 * base constructor adds each particle to the live count that caps the spawner.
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
 * A faint wisp of fog in rain, of size {@code fog.size}, drifting slowly with the wind and settling
 * by {@code fog.gravity}.
 */
public class FogParticle extends WeatherParticle {

    protected FogParticle(ClientLevel level, double x, double y, double z, double[] wind, SpriteSet sprites) {
        // Vertical motion starts at zero, so only the wind moves it sideways.
        super(level, x, y, z, wind[0], 0, wind[1]);
        // A tenth of the configured gravity: fog.gravity 0.2 gives 0.02, so fog settles ten times
        // slower than a shrub at the same setting.
        this.f_107226_ = WeatherConfig.fog.gravity * 0.1f;
        // 6 to 10 seconds.
        this.f_107225_ = 120 + (int) (level.f_46441_.m_188501_() * 80);
        this.f_107227_ = 0.85f;
        this.f_107228_ = 0.87f;
        this.f_107229_ = 0.9f;
        this.f_107230_ = 0.25f;
        // The size spans 0.75 to 1.25 times fog.size: with size 2 that is 1.5 to 2.5.
        this.f_107663_ = WeatherConfig.fog.size * (0.75f + 0.5f * level.f_46441_.m_188501_());
        m_108335_(sprites);
    }

    @OnlyIn(Dist.CLIENT)
    public record DefaultFactory(SpriteSet spriteSet) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
            // The factory's own speed arguments are ignored; the motion comes only from the wind.
            return new FogParticle(level, x, y, z, wind(level, 0.05f), this.spriteSet);
        }
    }
}
