/*
 * Caps a particle lifetime by the client's smoothed frame rate: the full lifetime at 50 fps or
 * more, at most 200 ticks at 30 or less, and a linear blend in between.
 */
package com.alvidor.blood;

import com.alvidor.client.ClientFps;

/**
 * Shortens blood particle lifetime when the client renders slowly.
 */
public final class BloodDecayPressure {
    private static final float FULL_LIFE_FPS = 50.0f;
    private static final float MIN_LIFE_FPS = 30.0f;
    private static final int MIN_LIFE_TICKS = 200;

    private BloodDecayPressure() {
    }

    public static int allowedRemainingTicks(int fullLifetime) {
        float fps = ClientFps.smoothed();
        if (fps >= FULL_LIFE_FPS) {
            return fullLifetime;
        }
        if (fps <= MIN_LIFE_FPS) {
            return Math.min(MIN_LIFE_TICKS, fullLifetime);
        }
        // At 40 fps with a 600-tick lifetime, k is 0.5 and cap is 200 + 0.5 * 400 = 400. The final
        // min keeps lifetimes below 200 from being stretched.
        float k = (fps - MIN_LIFE_FPS) / (FULL_LIFE_FPS - MIN_LIFE_FPS);
        int cap = Math.round(MIN_LIFE_TICKS + k * (fullLifetime - MIN_LIFE_TICKS));
        return Math.min(cap, fullLifetime);
    }
}
