/*
 * Builds the sand-coloured weather particle. The factory gets a wind vector scaled by the sand
 * wind strength from the inherited wind helper and passes its two parts as horizontal speed. The
 * constructor then sets gravity from WeatherConfig.sand, a random shade and a random size.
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
 * Blown sand in dusty biomes: a sand-coloured puff carried along by the world wind, sinking by
 * {@code sand.gravity}. Its size is {@code sand.size}.
 */
public class DustParticle extends WeatherParticle {

    protected DustParticle(ClientLevel level, double x, double y, double z, double[] wind, SpriteSet sprites) {
        // The wind's two parts become x and z speed; vertical speed starts at zero and gravity
        // takes over from there.
        super(level, x, y, z, wind[0], 0, wind[1]);
        this.f_107226_ = WeatherConfig.sand.gravity;
        // 3 to 5 seconds.
        this.f_107225_ = 60 + (int) (level.f_46441_.m_188501_() * 40);
        // One shade scales all three channels together, so puffs differ only in brightness, from
        // 85% up to full colour.
        float shade = 0.85f + 0.15f * level.f_46441_.m_188501_();
        this.f_107227_ = 0.87f * shade;
        this.f_107228_ = 0.75f * shade;
        this.f_107229_ = 0.55f * shade;
        this.f_107230_ = 0.6f;
        // Size runs from half of sand.size up to just under the whole of it.
        this.f_107663_ = WeatherConfig.sand.size * (0.5f + 0.5f * level.f_46441_.m_188501_());
        m_108335_(sprites);
    }

    @OnlyIn(Dist.CLIENT)
    public record DefaultFactory(SpriteSet spriteSet) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
            return new DustParticle(level, x, y, z, wind(level, WeatherConfig.sand.windStrength), this.spriteSet);
        }
    }
}
