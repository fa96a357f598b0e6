/*
 * Spawns client-side weather particles while it rains: update picks random points around the
 * entity, with the count set by rain or thunder strength, drops those below the surface, and
 * passes each with its biome's weather kind to spawnParticle. spawnParticle applies the global cap
 * and the config flags, then spawns fog for either kind, sand and shrub particles for dust biomes,
 * and ground fog for mist biomes. kindFor supplies the biome mapping and is also used by
 * AmbientParticleSpawner.
 */
package com.alvidor.weather;

import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiBiomeType;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Weather spawner: samples a sphere of {@code particleRadius} around the player and, for sample points at
 * or above the surface, spawns sand-dust or mist particles depending on the biome (wet/coastal biomes → mist,
 * open water → nothing, everything else → dust).
 */
public final class WeatherParticleSpawner {
    private WeatherParticleSpawner() {}

    public enum WeatherKind { DUST, MIST, NONE }

    /** Reused mutable position for the per-tick sampling. */
    private static final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

    /** Map a biome to a weather kind. */
    public static WeatherKind kindFor(KenshiBiomeType b) {
        return switch (b) {
            case OCEAN, FORBIDDEN_ISLE -> WeatherKind.NONE;
            case FLAT_LAGOON, LEVIATHAN_COAST, FLOODLANDS, REBIRTH, SWAMP, STOBES_GARDEN, ROYAL_VALLEY,
                    CANNIBAL_PLAINS, NORTHERN_COAST, ARM_OF_OKRAN, OKRANS_VALLEY, OKRANS_GULF, FOG_ISLANDS, DEADLANDS,
                    SINKUUN, SOUTH_WETLANDS, STORMGAP_COAST, GREENBEACH, FISHMAN_ISLAND, RAPTOR_ISLAND -> WeatherKind.MIST;
            // Any biome not listed above falls to dust.
            default -> WeatherKind.DUST;
        };
    }

    /** Spawn a particle of {@code kind} at {@code y} (pulled to the ground if configured). */
    private static void spawnParticle(ClientLevel level, WeatherKind kind, double x, double y, double z) {
        if (kind == WeatherKind.NONE) return;
        // Strict comparison, so spawning continues while the count equals the maximum.
        if (KenshiWeather.particleCount > WeatherConfig.maxParticleAmount) return;

        // The clamp only matters for fog and for sand and shrub when spawnOnGround is off, since
        // the other paths replace y with the surface height.
        if (!WeatherConfig.spawnAboveClouds && y > WeatherConfig.cloudHeight) y = WeatherConfig.cloudHeight;

        // Fog is rolled for both dust and mist points, before the branch on kind.
        if (WeatherConfig.doFogParticles && level.f_46441_.m_188501_() < WeatherConfig.fog.density / 100.0f)
            level.m_7106_(KenshiWeather.FOG.get(), x, y, z, 0, 0, 0);

        if (kind == WeatherKind.DUST) {
            if (WeatherConfig.sand.spawnOnGround) y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z));
            if (WeatherConfig.doSandParticles && level.f_46441_.m_188501_() < WeatherConfig.sand.density / 100.0f)
                level.m_7106_(KenshiWeather.DUST.get(), x, y, z, 0, 0, 0);
            if (WeatherConfig.doShrubParticles && level.f_46441_.m_188501_() < WeatherConfig.shrub.density / 100.0f)
                level.m_7106_(KenshiWeather.SHRUB.get(), x, y, z, 0, 0, 0);
        } else {
            // MIST — ground-hugging fog, capped by fogCount.
            if (!WeatherConfig.doGroundFogParticles || KenshiWeather.fogCount >= WeatherConfig.groundFog.density) return;
            int height = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z));
            // Ground fog appears only where the surface height lies in the range spawnHeight - 6
            // to spawnHeight; with the default 64 that is 58 to 64.
            if (height > WeatherConfig.groundFog.spawnHeight || height < WeatherConfig.groundFog.spawnHeight - 6) return;
            // The block one below the surface height must hold no fluid, so water surfaces get no
            // ground fog.
            if (level.m_6425_(BlockPos.m_274561_(x, height - 1, z)).m_76178_()) {
                level.m_7106_(KenshiWeather.GROUND_FOG.get(), x, height + level.f_46441_.m_188501_(), z, 0, 0, 0);
            }
        }
    }

    public static void update(ClientLevel level, Entity entity, float partialTicks) {
        if (entity == null) return;
        // With no rain and no override there are no samples at all.
        if (!level.m_46471_() && !WeatherConfig.alwaysRaining) return;

        int density;
        // Thunder switches to the storm density; for example, 90 at rain level 0.5 gives 45
        // samples, with the int cast truncating any fraction.
        if (level.m_46470_()) {
            density = WeatherConfig.alwaysRaining ? WeatherConfig.particleStormDensity
                    : (int) (WeatherConfig.particleStormDensity * level.m_46722_(partialTicks));
        } else {
            density = WeatherConfig.alwaysRaining ? WeatherConfig.particleDensity
                    : (int) (WeatherConfig.particleDensity * level.m_46722_(partialTicks));
        }

        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        RandomSource rand = RandomSource.m_216327_();
        for (int i = 0; i < density; i++) {
            float theta = (float) (Math.PI * 2 * rand.m_188501_());
            // Because the radius is fixed, every point lies on the sphere's shell, not inside it,
            // and z serves as the polar axis.
            float phi = (float) Math.acos(2 * rand.m_188501_() - 1); // uniform sphere
            double x = WeatherConfig.particleRadius * Mth.m_14031_(phi) * Math.cos(theta);
            double y = WeatherConfig.particleRadius * Mth.m_14031_(phi) * Math.sin(theta);
            double z = WeatherConfig.particleRadius * Mth.m_14089_(phi);

            pos.m_122169_(x + entity.m_20185_(), y + entity.m_20186_(), z + entity.m_20189_());
            // Points that the column's surface height lies above are underground or under cover,
            // so they are skipped.
            if (level.m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_()) > pos.m_123342_()) continue;

            // Without an active biome source, treat the point as NONE.
            WeatherKind kind = bs != null ? kindFor(bs.biomeTypeAt(pos.m_123341_(), pos.m_123343_())) : WeatherKind.NONE;
            // The random jitter places the particle at a random spot inside the sampled block.
            spawnParticle(level, kind, pos.m_123341_() + rand.m_188501_(), pos.m_123342_() + rand.m_188501_(), pos.m_123343_() + rand.m_188501_());
        }
    }
}
