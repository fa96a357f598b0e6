/*
 * Mutable static settings for the weather spawners, read on each spawn call, so a change takes
 * effect on the next tick.
 */
package com.alvidor.weather;

/**
 * Weather visual config (sand/shrub/fog/groundfog values and the four "do*" flags), held in memory.
 */
public final class WeatherConfig {
    private WeatherConfig() {}

    public static int maxParticleAmount = 1500;
    /**
     * Samples per tick in plain rain, multiplied by the rain level unless alwaysRaining is set;
     * for example, 45 at rain level 0.4 gives 18.
     */
    public static int particleDensity = 45;
    public static int particleStormDensity = 90;
    public static int particleRadius = 25;

    /**
     * With these defaults only shrub particles spawn, and only in dust biomes; mist biomes get
     * nothing because ground fog is off.
     */
    public static boolean doSandParticles = false;
    public static boolean doShrubParticles = true;
    public static boolean doFogParticles = false;
    public static boolean doGroundFogParticles = false;

    public static boolean spawnAboveClouds = false;
    public static int cloudHeight = 191;
    public static boolean alwaysRaining = false;

    public static final SandOptions sand = new SandOptions();
    public static final ShrubOptions shrub = new ShrubOptions();
    public static final FogOptions fog = new FogOptions();
    public static final GroundFogOptions groundFog = new GroundFogOptions();

    public static final class SandOptions {
        /**
         * Sand, shrub and fog densities are percent chances per sample point, compared as density
         * / 100 against a random float.
         */
        public int density = 35;
        public float gravity = 0.2f;
        public float windStrength = 0.3f;
        public float moteSize = 0.1f;
        public float size = 0.8f;
        public boolean spawnOnGround = true;
        public String matchTags = "minecraft:sand";
    }

    public static final class ShrubOptions {
        public int density = 2;
        public float gravity = 0.2f;
        public float rotationAmount = 0.2f;
        public float bounciness = 0.2f;
    }

    public static final class FogOptions {
        public int density = 20;
        public float gravity = 0.2f;
        public float size = 0.5f;
    }

    public static final class GroundFogOptions {
        /**
         * Unlike the other densities, this one caps KenshiWeather.fogCount, and spawnHeight is the
         * top of a six-block window of allowed surface heights.
         */
        public int density = 14;
        public int spawnHeight = 64;
        public float size = 5.0f;
    }
}
