package com.alvidor.client.sky;

import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Vector3f;

/**
 * The orbital mechanics of the sky: positions and apparent sizes of the sun,
 * planet and moon, derived from the world time.
 *
 * <p>The <b>moon</b> orbits the planet on an inclined orbit, so it can pass in
 * front of or behind the planet's disc.
 *
 * <p><b>Phase toward the sun.</b> For every body the waxing / waning axis is the
 * direction toward the sun in its own sky plane, expressed as
 * {@linkplain #planetSunTangent unit tangent} vectors.
 */
@OnlyIn(Dist.CLIENT)
public final class Astronomy {

    /** Full day length in ticks. */
    private static final double DAY = 24_000.0;
    /** The moon's orbit around the planet, in ticks. */
    private static final double MOON_PERIOD = DAY * 1.7;
    /** Inclination of the moon's orbit, in radians. */
    private static final float MOON_ORBIT_TILT = 0.61f;
    /** Angular offset of the planet from the +Z pole, in radians. */
    private static final double POLE_OFFSET = 0.23;
    /** Period of the slow precession, in ticks. */
    private static final double DRIFT_PERIOD = DAY * 24.0;
    /** Amplitude and period of a bounded secondary wobble of the pole offset. */
    private static final double POLE_WOBBLE = 0.06;
    private static final double WOBBLE_PERIOD = DAY * 17.0;
    /** Apparent angular radius of the sun disc. */
    public static final float SUN_ANGULAR_RADIUS = 0.098f;
    private static final float PLANET_ANGULAR_RADIUS = 0.085f;
    private static final float MOON_ANGULAR_RADIUS = 0.026f;
    private static final float MOON_ORBIT_RADIUS = 3.1f;

    private Astronomy() {}

    // Unit directions toward each body.
    private static final Vector3f SUN = new Vector3f(0, 1, 0);
    private static final Vector3f PLANET = new Vector3f(0, 1, 0);
    private static final Vector3f MOON = new Vector3f(0, 1, 0);

    private static final Vector3f PLANET_TO_SUN_TANGENT = new Vector3f(1, 0, 0);
    private static final Vector3f MOON_TO_SUN_TANGENT = new Vector3f(1, 0, 0);

    private static float planetRadius = PLANET_ANGULAR_RADIUS;
    private static float moonRadius = MOON_ANGULAR_RADIUS;
    private static float planetPhaseAngle;
    private static float moonPhaseAngle;

    private static boolean moonInFront = true;
    private static boolean moonOccluded;

    private static float nightAmount;

    private static final Vector3f TMP_A = new Vector3f();
    private static final Vector3f TMP_B = new Vector3f();

    /**
     * Recompute every body from the world time. {@code timeOfDay} is Minecraft's
     * 0..1 day fraction; {@code worldTime} is the full tick count that drives the
     * planet/moon orbits.
     */
    public static void update(float timeOfDay, double worldTime) {
        float dayAngle = timeOfDay * 6.2831855f;
        SUN.set(-Mth.m_14031_(dayAngle), Mth.m_14089_(dayAngle), 0f).normalize();
        // Edges are reversed, so this rises as the sun sinks: 0 at or above the horizon and 1 once
        // SUN.y reaches -0.28. At SUN.y = -0.14, t = 0.5 and the result is 0.5.
        nightAmount = smooth(0.0f, -0.28f, SUN.y);

        // --- Planet: circles the +Z pole at a wobbling offset, precessing slowly ---
        double precession = (worldTime / DRIFT_PERIOD) * 6.2831855f;
        // The tilt stays within 0.23 ± 0.06, that is 0.17..0.29 rad, so the planet always stays
        // close to the +Z pole.
        double tilt = POLE_OFFSET + POLE_WOBBLE * Math.sin((worldTime / WOBBLE_PERIOD) * 6.2831855f);
        // Adding dayAngle carries the planet round with the daily turn. The precession adds one
        // extra turn every 24 days.
        double yaw = (double) dayAngle + precession;
        float st = (float) Math.sin(tilt), ct = (float) Math.cos(tilt);
        PLANET.set(st * (float) Math.cos(yaw), st * (float) Math.sin(yaw), ct).normalize();

        planetRadius = PLANET_ANGULAR_RADIUS;
        // The clamp keeps float rounding from pushing the dot product past ±1, where acos would
        // return NaN.
        float elongation = Mth.m_14036_(PLANET.dot(SUN), -1f, 1f);
        // A planet opposite the sun (dot -1) gives 0, which is full. A planet in line with the sun
        // (dot 1) gives π, which is dark.
        planetPhaseAngle = (float) Math.PI - (float) Math.acos(elongation);
        tangentToward(PLANET, SUN, PLANET_TO_SUN_TANGENT);

        // --- Moon: orbits the planet on an inclined orbit ---
        float moonOrbitAngle = (float) ((worldTime / MOON_PERIOD) * 6.2831855f);
        float across = Mth.m_14089_(moonOrbitAngle);
        float upper = Mth.m_14031_(moonOrbitAngle) * Mth.m_14031_(MOON_ORBIT_TILT);
        float depth = Mth.m_14031_(moonOrbitAngle) * Mth.m_14089_(MOON_ORBIT_TILT);
        moonInFront = depth > 0f;

        // TMP_A and TMP_B form a frame perpendicular to PLANET in which the moon's orbit is laid
        // out. They are shared scratch vectors, so update must not run concurrently.
        basisRight(PLANET, TMP_A);
        TMP_B.set(PLANET).cross(TMP_A).normalize();
        // 3.1 × 0.085 = 0.2635 is the moon's maximum offset from the planet's direction before
        // normalizing.
        float spread = MOON_ORBIT_RADIUS * planetRadius;
        MOON.set(PLANET)
                .add(TMP_A.x * across * spread, TMP_A.y * across * spread, TMP_A.z * across * spread)
                .add(TMP_B.x * upper * spread, TMP_B.y * upper * spread, TMP_B.z * upper * spread)
                .normalize();

        moonRadius = MOON_ANGULAR_RADIUS;
        float projectedSeparation = spread * (float) Math.sqrt(across * across + upper * upper);
        // This compares a direction offset with an angular radius. The moon counts as hidden only
        // on the far side, within about 0.32 of full spread.
        moonOccluded = !moonInFront && projectedSeparation < planetRadius;
        // The moon's orbital position shifts its phase by up to ±0.25 rad from the planet's. It is
        // then clamped into [0,π].
        moonPhaseAngle = Mth.m_14036_(planetPhaseAngle + across * 0.25f, 0f, (float) Math.PI);
        tangentToward(MOON, SUN, MOON_TO_SUN_TANGENT);
    }

    /** Unit vector at {@code from} pointing toward {@code to}, perpendicular to {@code from} (guarded for parallel). */
    private static void tangentToward(Vector3f from, Vector3f to, Vector3f out) {
        float along = from.dot(to);
        out.set(to.x - from.x * along, to.y - from.y * along, to.z - from.z * along);
        // This avoids normalizing a zero vector when from is parallel or antiparallel to to.
        if (out.lengthSquared() < 1.0e-8f) {
            out.set(1f, 0f, 0f);
        }
        out.normalize();
    }

    /**
     * Unit vector perpendicular to +Y and {@code dir}; falls back to +X when
     * {@code dir} is near the zenith.
     */
    static void basisRight(Vector3f dir, Vector3f out) {
        out.set(0f, 1f, 0f).cross(dir);
        // The cross product vanishes when dir lies along ±Y, so +X is used instead.
        if (out.lengthSquared() < 1.0e-8f) {
            out.set(1f, 0f, 0f);
        }
        out.normalize();
    }

    private static float smooth(float edge0, float edge1, float x) {
        // The edges must differ or this divides by zero. Clamping keeps the result in [0,1] for
        // any x.
        float t = Mth.m_14036_((x - edge0) / (edge1 - edge0), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /** Sun direction. */
    public static Vector3f sunDir() {
        // This returns the live internal vector, which every update overwrites. Callers that keep
        // it should copy it and must not modify it.
        return SUN;
    }

    /** Planet direction. */
    public static Vector3f planetDir() {
        return PLANET;
    }

    /** Moon direction. */
    public static Vector3f moonDir() {
        return MOON;
    }

    /** Unit tangent at the planet pointing toward the sun, for waxing/waning. */
    public static Vector3f planetSunTangent() {
        return PLANET_TO_SUN_TANGENT;
    }

    /** Unit tangent at the moon pointing toward the sun. */
    public static Vector3f moonSunTangent() {
        return MOON_TO_SUN_TANGENT;
    }

    /** Planet's apparent angular radius. */
    public static float planetAngularRadius() {
        return planetRadius;
    }

    /** Moon's apparent angular radius. */
    public static float moonAngularRadius() {
        return moonRadius;
    }

    /** Planet's phase angle from the sun, in [0,π]; 0 = full, π = dark. */
    public static float planetPhaseAngle() {
        return planetPhaseAngle;
    }

    /** Moon's phase angle, in [0,π], offset from the planet's by the moon's orbital position. */
    public static float moonPhaseAngle() {
        return moonPhaseAngle;
    }

    /** Whether the moon is on the near side of the planet. */
    public static boolean moonInFront() {
        return moonInFront;
    }

    /** Whether the moon is hidden behind the planet's disc. */
    public static boolean moonOccluded() {
        return moonOccluded;
    }

    /** 0 in daylight, 1 once the sun is well below the horizon. */
    public static float nightAmount() {
        return nightAmount;
    }
}
