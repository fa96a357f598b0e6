/*
 * Client particles for fair weather in three kinds, each chosen by which factory a particle type
 * uses. Each factory ignores the requested speed and passes zero speed to the parent, then the
 * constructor copies gravity, colour and alpha from the Kind and randomises lifetime and size
 * around its values. The constructor adds one to KenshiWeather.ambientCount and the remove
 * override takes it off again at most once, so the shared count follows the motes that are still
 * alive.
 */
package com.alvidor.weather.particle;

import com.alvidor.weather.KenshiWeather;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Fair-weather motes from {@code AmbientParticleSpawner}: dust specks hanging in the air, spores
 * rising slowly, and a low haze over the ground. Each counts itself in
 * {@link KenshiWeather#ambientCount} while alive, which caps the spawner.
 */
public class AmbientMoteParticle extends TextureSheetParticle {

    /** The look of one kind of mote. */
    private enum Kind {
        // gravity, life in ticks (plus up to half again), colour, alpha, size
        DUST(0.002f, 100, 0.82f, 0.72f, 0.55f, 0.7f, 0.04f),
        /**
         * Negative gravity makes spores drift upward instead of sinking.
         */
        SPORE(-0.004f, 140, 0.75f, 0.85f, 0.55f, 0.8f, 0.03f),
        /**
         * HAZE has no gravity, is very faint at alpha 0.12 and is far larger than the specks, so
         * it hangs in place as a thin veil.
         */
        HAZE(0.0f, 160, 0.9f, 0.82f, 0.68f, 0.12f, 1.5f);

        final float gravity, r, g, b, alpha, size;
        final int life;

        Kind(float gravity, int life, float r, float g, float b, float alpha, float size) {
            this.gravity = gravity;
            this.life = life;
            this.r = r;
            this.g = g;
            this.b = b;
            this.alpha = alpha;
            this.size = size;
        }
    }

    /** Set once the mote has left the live count, so a second remove does not count twice. */
    private boolean uncounted;

    protected AmbientMoteParticle(ClientLevel level, double x, double y, double z, Kind kind, SpriteSet sprites) {
        super(level, x, y, z, 0, 0, 0);
        // Each constructed mote adds one here; the guarded decrement in the remove override is the
        // only place that takes it off.
        KenshiWeather.ambientCount++;
        this.f_107226_ = kind.gravity;
        // Lifetime is the base plus a random share below half of it, truncated to whole ticks:
        // DUST's 100 gives 100 to 149 ticks.
        this.f_107225_ = kind.life + (int) (level.f_46441_.m_188501_() * kind.life / 2);
        this.f_107227_ = kind.r;
        this.f_107228_ = kind.g;
        this.f_107229_ = kind.b;
        this.f_107230_ = kind.alpha;
        // Size is 0.75 up to just under 1.25 times the kind's size: HAZE's 1.5 ends between 1.125
        // and just under 1.875.
        this.f_107663_ = kind.size * (0.75f + 0.5f * level.f_46441_.m_188501_());
        m_108335_(sprites);
    }

    @Override
    public void m_107274_() {
        if (!this.uncounted) {
            this.uncounted = true;
            KenshiWeather.ambientCount--;
        }
        // The parent remove still runs on every call, so the mote is dropped whether or not this
        // call changed the count.
        super.m_107274_();
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    /**
     * The speed arguments are ignored; the mote always gets its look and motion from the fixed
     * DUST kind.
     */
    @OnlyIn(Dist.CLIENT)
    public record DustFactory(SpriteSet spriteSet) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
            return new AmbientMoteParticle(level, x, y, z, Kind.DUST, this.spriteSet);
        }
    }

    @OnlyIn(Dist.CLIENT)
    public record SporeFactory(SpriteSet spriteSet) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
            return new AmbientMoteParticle(level, x, y, z, Kind.SPORE, this.spriteSet);
        }
    }

    @OnlyIn(Dist.CLIENT)
    public record HazeFactory(SpriteSet spriteSet) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
            return new AmbientMoteParticle(level, x, y, z, Kind.HAZE, this.spriteSet);
        }
    }
}
