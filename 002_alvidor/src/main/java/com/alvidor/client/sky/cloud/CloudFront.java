package com.alvidor.client.sky.cloud;

import com.alvidor.client.sky.atmo.ZoneAtmosphere;
import com.alvidor.weather.WeatherParticleSpawner;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiBiomeType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Decide which cloud type drifts over the camera, and blend smoothly
 * between types as in-game time passes.
 *
 * <p><b>Pull, no timer.</b> Called once a frame with the world clock. The
 * day-time is split into eras of {@link #ERA_TICKS}; each era seeds a fresh
 * front from a deterministic mix of the era index, so every client derives
 * the identical front from the shared clock. During the first
 * {@link #CHANGE_TICKS} of an era the look blends from the previous era's
 * front to the new one.</p>
 *
 * <p><b>Dry vs wet.</b> A slow per-biome <b>wetness</b> scalar eases toward its
 * target so a biome border glides rather than pops. Wetness blends between a
 * dry and a wet front family instead of changing a type's shape.</p>
 *
 * <p><b>Weather.</b> {@link #update} takes the vanilla rain and thunder
 * levels; once either clears 0.001, {@link CloudTypes#RAIN} and
 * {@link CloudTypes#STORM} are blended over both endpoints, cover and
 * storminess are pulled up, and the blended look is folded from the
 * weather-bent endpoints.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class CloudFront {

    private CloudFront() {}

    /** Ticks per era; each era seeds a fresh front. */
    private static final int ERA_TICKS = 4000;
    /** Ticks after an era boundary over which the blend runs from the
     *  old front to the new one. */
    private static final int CHANGE_TICKS = 600;
    private static final long BIOME_EVERY_NANOS = 1_000_000_000L;
    private static final float WET_EASE_SECONDS = 15.0f;

    // ---- output ----

    /** Shape parameters at the current frame (applied by the renderer). */
    private static final float[] LOOK = new float[24];
    private static final float[] LOOK_FROM = new float[24];
    private static final float[] LOOK_TO = new float[24];
    private static float cover;
    private static float storm;
    private static float rain;
    private static float blend;
    /** Era seeds the two blend endpoints were drawn from. */
    private static int seedFrom;
    private static int seedTo;
    private static float wetness = 0.35f;
    private static long wetNanos;
    private static long biomeNanos;
    private static float biomeWet = 0.35f;
    /** Catalog index that overrides the director, or -1 (unset). */
    private static int forcedType = -1;
    private static float forcedCover = -1f;
    private static float forcedStorm = -1f;
    private static float forcedWetness = -1f;
    /** Era index of the last {@link #update}. */
    private static long era;
    private static String fromId = CloudTypes.CLEAR.id;
    private static String toId = CloudTypes.CLEAR.id;
    private static float eraCover;
    private static float eraStorm;

    /**
     * Bake shape, coverage, and storminess for the current frame.
     *
     * @param level client world; the drift clock uses its day-time
     * @param partialTick interpolation fraction from the current simulation tick
     */
    public static void update(ClientLevel level, float partialTick) {
        // The clock is split into 4000-tick eras. Example: day 8300 gives era 2 and progress 300
        // (plus partialTick), so blend is 300/600 = 0.5. floorDiv keeps a negative day in the
        // earlier era, where plain division would round toward zero.
        long day = level.m_46468_();
        era = Math.floorDiv(day, ERA_TICKS);
        float progress = (day - era * ERA_TICKS) + partialTick;
        blend = Mth.m_14036_(progress / CHANGE_TICKS, 0f, 1f);
        // The from-seed is the previous era only while the change window runs. Once blend reaches
        // 1, both endpoints draw from the same era and LOOK_FROM equals LOOK_TO.
        int seedA = (int) (blend >= 1f ? era : era - 1);
        seedFrom = seedA;
        seedTo = (int) era;
        // An index outside the catalog falls through to the director below, even though forced()
        // still reports true. Wetness is not eased while a type is forced.
        if (forcedType >= 0 && forcedType < CloudTypes.ALL.length) {
            CloudTypes.Type t = CloudTypes.ALL[forcedType];
            System.arraycopy(t.look, 0, LOOK_FROM, 0, 24);
            System.arraycopy(t.look, 0, LOOK_TO, 0, 24);
            System.arraycopy(t.look, 0, LOOK, 0, 24);
            blend = 1f;
            seedFrom = (int) era;
            seedTo = (int) era;
            // A negative forced value falls back to the midpoint of the type's range.
            cover = forcedCover >= 0f ? forcedCover : 0.5f * (t.coverLo + t.coverHi);
            storm = forcedStorm >= 0f ? forcedStorm : 0.5f * (t.stormLo + t.stormHi);
            // Forced runs still report the current rain level.
            rain = Mth.m_14036_(Math.max(level.m_46722_(partialTick),
                    com.alvidor.client.sky.atmo.ZoneAtmosphere.rain()),
                    0f, 1f);
            fromId = t.id;
            toId = t.id;
            return;
        }
        // Wetness is eased once, before both endpoints are drawn, so both sides of the blend use
        // the same wetness.
        updateWetness(level);
        eraLook(LOOK_FROM, seedA);
        // eraLook reports through eraCover, eraStorm and eraId. Read them right after each call,
        // before the next call overwrites them.
        float coverA = eraCover;
        float stormA = eraStorm;
        fromId = eraId;
        eraLook(LOOK_TO, (int) era);
        float coverB = eraCover;
        float stormB = eraStorm;
        toId = eraId;
        rain = Mth.m_14036_(Math.max(level.m_46722_(partialTick),
                com.alvidor.client.sky.atmo.ZoneAtmosphere.rain()),
                0f, 1f);
        float thunder = Mth.m_14036_(level.m_46661_(partialTick), 0f, 1f);
        // Rain and thunder bend both endpoints before they are blended.
        float wet = Math.max(rain, thunder);
        // Below 0.001 the weather bend would change almost nothing, so it is skipped.
        if (wet > 0.001f) {
            weather(LOOK_FROM, rain, thunder);
            weather(LOOK_TO, rain, thunder);
            coverA = wetCover(coverA, rain, thunder);
            coverB = wetCover(coverB, rain, thunder);
            stormA = wetStorm(stormA, rain, thunder);
            stormB = wetStorm(stormB, rain, thunder);
        }
        blendLook(LOOK, LOOK_FROM, LOOK_TO, blend);
        cover = Mth.m_14179_(blend, coverA, coverB);
        storm = Mth.m_14179_(blend, stormA, stormB);
        // Zone cloud cover sets a floor on the coverage.
        cover = Math.max(cover, com.alvidor.client.sky.atmo.ZoneAtmosphere.clouds() * 0.85f);
    }

    /** Catalog id {@code eraLook} last chose - read back per blend endpoint. */
    private static String eraId = CloudTypes.CLEAR.id;

    private static void eraLook(float[] out, int seed) {
        long a = mix(seed);
        // The mixed value feeds three independent choices. The low bits pick the dry type, bits
        // from 17 up pick the wet type, and bits 33 to 48 give a jitter in [0, 1].
        CloudTypes.Type dry = CloudTypes.DRY[Math.floorMod(a, CloudTypes.DRY.length)];
        CloudTypes.Type wet = CloudTypes.WET[Math.floorMod(a >>> 17, CloudTypes.WET.length)];
        float jitter = ((a >>> 33) & 0xFFFFL) / 65535f;
        eraId = dry.id.equals(wet.id) ? dry.id : dry.id + "/" + wet.id;
        blendLook(out, dry.look, wet.look, wetness);
        // One jitter places both cover and storm at the same relative point in the dry and wet
        // ranges.
        eraCover = Mth.m_14179_(wetness, Mth.m_14179_(jitter, dry.coverLo, dry.coverHi),
                Mth.m_14179_(jitter, wet.coverLo, wet.coverHi));
        eraStorm = Mth.m_14179_(wetness, Mth.m_14179_(jitter, dry.stormLo, dry.stormHi),
                Mth.m_14179_(jitter, wet.stormLo, wet.stormHi));
    }

    /** Fold vanilla precipitation into an era front's endpoints: rain morphs
     *  the sampled cloud shapes into RAIN, thunder carries the result into
     *  STORM. Called per endpoint so both sides of the blend agree and the
     *  weather eases in and out rather than popping. */
    private static void weather(float[] look, float rain, float thunder) {
        // The output aliases the input, which works because each element is read before it is
        // written. Thunder is applied after rain, so STORM blends over the rain-bent shape.
        blendLook(look, look, CloudTypes.RAIN.look, rain);
        blendLook(look, look, CloudTypes.STORM.look, thunder);
    }

    /** Rain pulls the cover toward 0.97, thunder further toward 0.98.
     *  Per-endpoint for a coherent blend. */
    private static float wetCover(float cover, float rain, float thunder) {
        // Example: cover 0.4 with rain 1 and thunder 0 gives 0.97. Thunder 1 gives 0.98 whatever
        // the rain.
        return Mth.m_14179_(thunder, Mth.m_14179_(rain, cover, 0.97f), 0.98f);
    }

    /** Rain pulls storminess toward a moderate 0.5, thunder toward 0.95.
     *  Per-endpoint for a coherent blend. */
    private static float wetStorm(float storm, float rain, float thunder) {
        return Mth.m_14179_(thunder, Mth.m_14179_(rain, storm, 0.5f), 0.95f);
    }

    /** Linear per-parameter blend from {@code a} to {@code b} by {@code t}. */
    static void blendLook(float[] out, float[] a, float[] b, float t) {
        // Every array must hold at least 24 floats. out may be the same array as a or b.
        for (int i = 0; i < 24; i++) out[i] = a[i] + (b[i] - a[i]) * t;
    }

    /** Ease wetness toward the biome target, resampled at most once a second;
     *  the easing holds while the game is paused. */
    private static void updateWetness(ClientLevel level) {
        long now = System.nanoTime();
        // biomeNanos is 0 only before the first sample, so the first frame samples at once.
        if (biomeNanos == 0L || now - biomeNanos >= BIOME_EVERY_NANOS) {
            biomeNanos = now;
            biomeWet = forcedWetness >= 0f ? Mth.m_14036_(forcedWetness, 0f, 1f) : sampleBiomeWetness();
        } else if (forcedWetness >= 0f) {
            // Forced wetness takes effect every frame, without waiting for the one-second
            // resample.
            biomeWet = Mth.m_14036_(forcedWetness, 0f, 1f);
        }
        // dt is capped at 0.25 s, so a long hitch cannot jump the easing. The first call uses the
        // full 15 s, giving k = 1 - e^-1, about 0.63. At 60 fps, k is about 0.0011.
        float dt = wetNanos == 0L ? WET_EASE_SECONDS : Math.min(0.25f, (now - wetNanos) / 1_000_000_000f);
        // The timestamp advances before the pause check, so time spent paused is not counted as
        // easing time on resume.
        wetNanos = now;
        if (Minecraft.m_91087_().m_91104_()) return;
        float k = 1f - (float) Math.exp(-dt / WET_EASE_SECONDS);
        wetness += (biomeWet - wetness) * k;
    }

    private static float sampleBiomeWetness() {
        Minecraft mc = Minecraft.m_91087_();
        // 0.35 matches the starting wetness, so an early frame with no player or biome source does
        // not shift it.
        if (mc.f_91074_ == null) return 0.35f;
        KenshiBiomeSource source = KenshiBiomeSource.getActiveInstance();
        if (source == null) return 0.35f;
        KenshiBiomeType biome = source.biomeTypeAt((int) mc.f_91074_.m_20185_(), (int) mc.f_91074_.m_20189_());
        return switch (WeatherParticleSpawner.kindFor(biome)) {
            case MIST -> 1.0f;
            case NONE -> 0.85f;
            case DUST -> 0.0f;
        };
    }

    private static long mix(int v) {
        // Each shift-xor-multiply round spreads every input bit across the result, so neighbouring
        // eras get unrelated fronts.
        long x = v * -7046029254386353131L + 1609587929392839161L;
        x = (x ^ (x >>> 30)) * -4658895280553007687L;
        x = (x ^ (x >>> 27)) * -7723592293110705685L;
        x = x ^ (x >>> 31);
        // Clearing the sign bit keeps the result non-negative for the floorMod and shift
        // extractions.
        return x & Long.MAX_VALUE;
    }

    /** Pin the sky to catalog type {@code typeIndex}; a negative cover or
     *  storm falls back to the midpoint of the type's range. */
    public static void force(int typeIndex, float cover, float storm) {
        // The index is not checked here; update checks it against the catalog.
        forcedType = typeIndex;
        forcedCover = cover;
        forcedStorm = storm;
    }

    /**
     * A negative value returns wetness to the biome sample.
     */
    public static void forceWetness(float value) { forcedWetness = value; }
    public static void release() { forcedType = -1; forcedCover = -1f; forcedStorm = -1f; forcedWetness = -1f; }
    public static boolean forced() { return forcedType >= 0; }
    public static int forcedType() { return forcedType; }
    public static float forcedWetnessValue() { return forcedWetness; }
    public static long era() { return era; }
    /** Catalog ids {@link #update} blended between last frame. */
    public static String fromTypeId() { return fromId; }
    public static String toTypeId() { return toId; }
    public static float cover() { return cover; }
    public static float storm() { return storm; }
    public static float rain() { return rain; }
    /**
     * These are the live arrays, overwritten by every update call.
     */
    public static float[] look() { return LOOK; }
    public static float[] lookFrom() { return LOOK_FROM; }
    public static float[] lookTo() { return LOOK_TO; }
    public static float blend() { return blend; }
    public static int seedFrom() { return seedFrom; }
    public static int seedTo() { return seedTo; }
    public static float wetness() { return wetness; }
}
