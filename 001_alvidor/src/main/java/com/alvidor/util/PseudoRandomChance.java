package com.alvidor.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Converts a NOMINAL per-attempt success chance into the actual chance to roll, given the
 * caller's count of consecutive failures (0 = first attempt, 1 = second in a row, …).
 * The chance grows linearly with the failures, scaled so that the long-run success rate
 * matches the nominal chance.
 */
public final class PseudoRandomChance {
    private PseudoRandomChance() {}

    /** Solved constants, keyed by the nominal chance in whole percent. */
    private static final Map<Integer, Double> C_CACHE = new ConcurrentHashMap<>();

    /**
     * Fail-scaled chance {@code c * (fails + 1)}, capped at 1, where {@code c} is chosen so the
     * average success rate equals {@code nominal}. Each failure makes the next roll stronger, so
     * streaks stretch but always end.
     */
    public static float chance(float nominal, int fails) {
        // Outside (0, 1) no constant is solved, and the result ignores the failure count.
        if (nominal <= 0f) return 0f;
        if (nominal >= 1f) return 1f;
        final double c = constantFor(nominal);
        // The first attempt rolls c, and after three failures the roll is 4c. Results cap at 1.
        return (float) Math.min(1.0, c * (fails + 1));
    }

    private static double constantFor(float nominal) {
        // Constants are cached by whole percent, so 0.123 and 0.12 share one constant. A nominal
        // below 0.005 rounds to 0, solves to 0, and never succeeds.
        final int key = Math.round(nominal * 100f);
        return C_CACHE.computeIfAbsent(key, k -> solve(k / 100.0));
    }

    /** Bisection: find c with E[p] = nominal under {@code chance_n = c*(n+1)}. E[p] is monotone
     *  in c, so the root is unique; 60 halvings pin it to double precision. */
    private static double solve(double nominal) {
        double lo = 0.0;
        double hi = nominal; // c == nominal already has E[p] > nominal (unless nominal == 1.0)
        for (int i = 0; i < 60; i++) {
            final double mid = (lo + hi) / 2.0;
            if (expectedProbability(mid) > nominal) hi = mid;
            else lo = mid;
        }
        return (lo + hi) / 2.0;
    }

    /** E over the time-to-success: reach roll n with probability prod(1-chance_i), stop with
     *  chance_n; the reciprocal of the expected roll count is the equivalent constant chance. */
    private static double expectedProbability(double c) {
        if (c <= 0.0) return 0.0; // a zero constant never succeeds
        double pFail = 1.0;
        double expected = 0.0;
        // Roll ceil(1/c) has c*n >= 1, so every sequence ends there. For c = 0.3 the chances are
        // 0.3, 0.6, 0.9, 1.0.
        final int maxN = (int) Math.ceil(1.0 / c); // everything past the cap has chance 1
        for (int n = 1; n <= maxN; n++) {
            final double pn = Math.min(1.0, c * n);
            // This sums n times the probability of first succeeding on roll n, giving the expected
            // roll count.
            expected += n * pn * pFail;
            pFail *= 1.0 - pn;
            if (pFail <= 0.0) break; // remaining mass ~0
        }
        if (expected <= 0.0) return 0.0;
        return 1.0 / expected;
    }
}
