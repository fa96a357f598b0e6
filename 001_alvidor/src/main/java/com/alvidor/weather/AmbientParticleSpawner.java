/*
 * Spawns a few ambient dust and haze particles each call at random columns up to 20 blocks away in
 * x and z from the entity, but only where the biome maps to dust weather and the surface position
 * holds no fluid. It shares the biome-to-weather mapping with WeatherParticleSpawner and stops
 * early once KenshiWeather.ambientCount exceeds CAP; pos and rand are static and reused by every
 * call.
 */
package com.alvidor.weather;

import com.alvidor.worldgen.KenshiBiomeSource;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;

public final class AmbientParticleSpawner {

    private AmbientParticleSpawner() {}

    private static final int CAP = 175;
    private static final int PER_TICK = 3;
    private static final int RADIUS = 20;

    private static final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    private static final RandomSource rand = RandomSource.m_216327_();

    public static void update(ClientLevel level, Entity entity) {
        if (entity == null) return;
        // Strict comparison, so spawning still runs at exactly 175; the cap is checked once per
        // call, so up to six more particles can follow it.
        if (KenshiWeather.ambientCount > CAP) return;
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return;
        for (int i = 0; i < PER_TICK; i++) {
            double ox = (rand.m_188500_() * 2 - 1) * RADIUS;
            double oz = (rand.m_188500_() * 2 - 1) * RADIUS;
            double px = entity.m_20185_() + ox;
            double pz = entity.m_20189_() + oz;
            int bx = (int) Math.floor(px);
            int bz = (int) Math.floor(pz);
            WeatherParticleSpawner.WeatherKind kind = WeatherParticleSpawner.kindFor(bs.biomeTypeAt(bx, bz));
            if (kind == WeatherParticleSpawner.WeatherKind.NONE) continue;
            int ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, bx, bz);
            pos.m_122178_(bx, ground, bz);
            if (!level.m_6425_(pos).m_76178_()) continue;
            // Mist columns pass the earlier checks but are dropped here, so only dust biomes get
            // ambient particles.
            if (kind != WeatherParticleSpawner.WeatherKind.DUST) continue;
            double dy = ground + 1 + rand.m_188500_() * 9;
            if (rand.m_188501_() < 0.25f && Math.abs(dy - entity.m_20186_()) < 20)
                level.m_7106_(KenshiWeather.AMBIENT_DUST.get(), px, dy, pz, 0, 0, 0);
            if (rand.m_188501_() < 0.2f) level.m_7106_(KenshiWeather.AMBIENT_HAZE.get(), px, ground + 0.1 + rand.m_188500_() * 0.4, pz, 0, 0, 0);
        }
    }
}
