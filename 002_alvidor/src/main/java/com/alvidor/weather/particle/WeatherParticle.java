package com.alvidor.weather.particle;

import com.alvidor.block.power.PowerWind;
import com.alvidor.weather.KenshiWeather;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;

/**
 * Base of the weather particles spawned by {@code WeatherParticleSpawner}: each one counts itself
 * in {@link KenshiWeather#particleCount} while alive, which caps the spawner.
 */
public abstract class WeatherParticle extends TextureSheetParticle {

    /** Set once the particle has left the live count, so a second remove does not count twice. */
    private boolean uncounted;

    protected WeatherParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
        // The base constructor jitters and rescales the motion; the wind's own motion is kept.
        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;
        KenshiWeather.particleCount++;
    }

    /**
     * The world wind at this level's time, as a horizontal motion per tick of at most
     * {@code strength} blocks: x, then z.
     */
    protected static double[] wind(ClientLevel level, float strength) {
        float time = level.m_46467_();
        double heading = Math.toRadians(PowerWind.direction(time));
        double speed = strength * PowerWind.base(level, time);
        return new double[]{-Math.sin(heading) * speed, Math.cos(heading) * speed};
    }

    /** Called once when the particle leaves the live count. */
    protected void uncount() {
        KenshiWeather.particleCount--;
    }

    @Override
    public void m_107274_() {
        if (!this.uncounted) {
            this.uncounted = true;
            uncount();
        }
        super.m_107274_();
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }
}
