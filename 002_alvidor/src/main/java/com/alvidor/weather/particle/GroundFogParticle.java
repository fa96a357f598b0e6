package com.alvidor.weather.particle;

import com.alvidor.weather.KenshiWeather;
import com.alvidor.weather.WeatherConfig;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A wide bank of mist lying on low ground in wet biomes, of size {@code groundFog.size}. It hangs
 * still and long; besides the weather count it counts itself in {@link KenshiWeather#fogCount},
 * which caps the banks at {@code groundFog.density}.
 */
public class GroundFogParticle extends WeatherParticle {

    protected GroundFogParticle(ClientLevel level, double x, double y, double z, double[] wind, SpriteSet sprites) {
        super(level, x, y, z, wind[0], 0, wind[1]);
        KenshiWeather.fogCount++;
        this.f_107226_ = 0.0f;
        // 15 to 25 seconds.
        this.f_107225_ = 300 + (int) (level.f_46441_.m_188501_() * 200);
        this.f_107227_ = 0.8f;
        this.f_107228_ = 0.83f;
        this.f_107229_ = 0.86f;
        this.f_107230_ = 0.2f;
        this.f_107663_ = WeatherConfig.groundFog.size * (0.8f + 0.4f * level.f_46441_.m_188501_());
        m_108335_(sprites);
    }

    @Override
    protected void uncount() {
        super.uncount();
        KenshiWeather.fogCount--;
    }

    @OnlyIn(Dist.CLIENT)
    public record DefaultFactory(SpriteSet spriteSet) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
            return new GroundFogParticle(level, x, y, z, wind(level, 0.01f), this.spriteSet);
        }
    }
}
