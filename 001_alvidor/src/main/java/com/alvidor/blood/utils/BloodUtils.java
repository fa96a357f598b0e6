package com.alvidor.blood.utils;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Small number helpers shared by the blood particles and the damage handler.
 */
public final class BloodUtils {

    private BloodUtils() {}

    /** A 0-255 colour channel as the 0-1 float a particle's colour takes. */
    public static float normalizeColorValue(int value) {
        return value / 255f;
    }

    /** The value with a random sign, each sign equally likely. */
    public static float applyRandomSign(float value) {
        return ThreadLocalRandom.current().nextBoolean() ? value : -value;
    }
}
