package com.alvidor.client.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Tiny animation primitive: hover, press, tab-switch and the rest all want the
 * same thing — a value that eases toward a target over a few frames instead of
 * snapping.
 *
 * <p>Nothing here touches Minecraft: time is an argument to {@link #advance}, so
 * tests can drive it with synthetic deltas and assert exact endpoints.</p>
 *
 * <p>Easing is a smoothstep ({@code t * t * (3 - 2t)}): it starts and ends flat,
 * which is what makes hover/press read as "settling" rather than "snapping".</p>
 */
public final class UiAnim {

    /** Default durations in milliseconds. */
    public static final int HOVER_MS = 120;
    public static final int APPEAR_MS = 180;

    /**
     * The three maps share keys; clear and keepOnly always change them together.
     */
    private final Map<String, Float> values = new HashMap<>();
    private final Map<String, Float> targets = new HashMap<>();
    private final Map<String, Integer> durations = new HashMap<>();

    /**
     * Retarget a key. A new target does NOT restart the value — it continues from
     * wherever it currently is; a key seen for the first time starts at its target.
     */
    public void target(String key, float value, int durationMs) {
        // Targets outside 0..1 are clamped.
        float v = clamp(value);
        // A key seen for the first time starts at its target, so it appears without animating.
        values.putIfAbsent(key, v);
        targets.put(key, v);
        // At least 1 ms, so the step division never divides by zero.
        durations.put(key, Math.max(1, durationMs));
    }

    /** Convenience: 0 = off, 1 = on. */
    public void target(String key, boolean on) {
        target(key, on ? 1f : 0f, HOVER_MS);
    }

    /** Current raw (linear) value; 0 for an unknown key. */
    public float value(String key) {
        Float v = values.get(key);
        return v == null ? 0f : v;
    }

    /** Current eased value in [0,1] — what callers blend colour with. */
    public float eased(String key) {
        return ease(value(key));
    }

    /** Step every value toward its target. Overshoot-safe: clamps to the target. */
    public void advance(long dtMs) {
        // Zero or negative elapsed time leaves every value unchanged.
        if (dtMs <= 0) return;
        for (var e : targets.entrySet()) {
            String k = e.getKey();
            float to = e.getValue();
            float from = value(k);
            // Exact equality holds once reached, because each step is clamped to the target.
            if (from == to) continue;
            int dur = durations.getOrDefault(k, HOVER_MS);
            // The step is a share of the full 0..1 range, not of the remaining distance. For
            // example, 16 ms at 120 ms moves about 0.133, so a full swing takes about 8 frames.
            float step = (float) dtMs / dur;
            float next = from < to ? Math.min(to, from + step) : Math.max(to, from - step);
            values.put(k, clamp(next));
        }
    }

    /** Drop everything — for tests, and for a screen that is being rebuilt. */
    public void clear() {
        values.clear();
        targets.clear();
        durations.clear();
    }

    public int size() {
        return values.size();
    }

    /** Drop the entries whose keys are not in {@code live}, so keys of removed
        widgets do not accumulate. Call with the live key set each build. */
    public void keepOnly(Set<String> live) {
        values.keySet().retainAll(live);
        targets.keySet().retainAll(live);
        durations.keySet().retainAll(live);
    }

    /** Smoothstep: flat at both ends, so motion reads as settling, not ticking. */
    public static float ease(float t) {
        float x = clamp(t);
        // For example, 0.25 eases to 0.15625 and 0.5 stays 0.5.
        return x * x * (3f - 2f * x);
    }

    private static float clamp(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }
}
