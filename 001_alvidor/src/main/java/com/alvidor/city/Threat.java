package com.alvidor.city;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

/**
 * The threat score of a faction: its settlements and garrison against the
 * world's averages, plus a fading pulse for every recent capture. Other
 * factions react to it, up to forming a coalition against a hegemon.
 *
 * <p>Pure functions only: the caller gathers the standing and the means.</p>
 */
public final class Threat {
    private Threat() {}

    /** Extra threat for a capture made today; it fades to nothing over
     *  {@link #CAPTURE_FADE_DAYS}. */
    public static final double CAPTURE_PULSE = 0.4;
    public static final long CAPTURE_FADE_DAYS = 14L;

    /** Above this the faction has been noticed. The base score is
     *  means-normalised, so 1.0 is "average". */
    public static final double NOTICED_AT = 1.5;

    /** Above this the faction is a hegemon and a coalition may form. */
    public static final double COALITION_AT = 2.0;

    /** A coalition never grows beyond this many members. */
    public static final int COALITION_MAX = 3;

    /**
     * The base score: own settlements and garrison, each over the world's
     * mean, averaged. The means are the caller's job. A zero or negative mean
     * scores zero for that half instead of dividing by it.
     */
    public static double base(int settlements, int garrison,
                              double avgSettlements, double avgGarrison) {
        // Example: 6 settlements against a mean of 3 gives 2, and 10 garrison against a mean of 20
        // gives 0.5, so the base is 1.25.
        double s = avgSettlements <= 0.0 ? 0.0 : settlements / avgSettlements;
        double g = avgGarrison <= 0.0 ? 0.0 : garrison / avgGarrison;
        return 0.5 * s + 0.5 * g;
    }

    /** How much one capture adds, by how many days ago it happened: the full
     *  pulse today, falling linearly to nothing at CAPTURE_FADE_DAYS. */
    public static double capturePulse(long daysAgo) {
        if (daysAgo < 0L || daysAgo >= CAPTURE_FADE_DAYS) return 0.0;
        // Example: a capture 7 days ago adds 0.4 × 0.5 = 0.2. One 14 or more days ago adds
        // nothing.
        return CAPTURE_PULSE * (1.0 - (double) daysAgo / CAPTURE_FADE_DAYS);
    }

    /** The whole score: base plus one fading pulse per recent capture. */
    public static double of(int settlements, int garrison,
                            double avgSettlements, double avgGarrison,
                            List<Long> captureDaysAgo) {
        double t = base(settlements, garrison, avgSettlements, avgGarrison);
        if (captureDaysAgo != null) {
            // A null list means no captures.
            for (long d : captureDaysAgo) t += capturePulse(d);
        }
        return t;
    }

    /**
     * Both thresholds are strict: a score of exactly 1.5 is not yet noticed.
     */
    public static boolean noticed(double threat)      { return threat > NOTICED_AT; }
    public static boolean hegemon(double threat)      { return threat > COALITION_AT; }

    /** One addend of {@link #of}, named by a translation key. */
    public record Part(String reasonKey, double value) {}

    /** Itemise {@link #of}, addend for addend. The captures row appears only
     *  when it is positive. */
    public static List<Part> explain(int settlements, int garrison,
                                     double avgSettlements, double avgGarrison,
                                     List<Long> captureDaysAgo) {
        List<Part> out = new ArrayList<>();
        // These halves must match base(), so the rows sum to of().
        double s = avgSettlements <= 0.0 ? 0.0 : 0.5 * settlements / avgSettlements;
        double g = avgGarrison <= 0.0 ? 0.0 : 0.5 * garrison / avgGarrison;
        out.add(new Part("alvidor.threat.part.settlements", s));
        out.add(new Part("alvidor.threat.part.garrison", g));
        double pulses = 0.0;
        if (captureDaysAgo != null) {
            for (long d : captureDaysAgo) pulses += capturePulse(d);
        }
        if (pulses > 0.0) out.add(new Part("alvidor.threat.part.captures", pulses));
        return out;
    }

    /**
     * Pick the coalition against a hegemon.
     *
     * <p>Candidates are taken in the given order, greedily: a candidate joins
     * if it is hostile to the hegemon and at war with no one already in the
     * pact, until the pact holds {@link #COALITION_MAX} members.</p>
     *
     * <p>A pact of fewer than two members is no coalition: the result is then
     * empty.</p>
     */
    public static <T> List<T> coalition(List<T> candidates,
                                        Predicate<T> hostileToHegemon,
                                        BiPredicate<T, T> atWarWith) {
        List<T> pact = new ArrayList<>();
        for (T c : candidates) {
            // Candidate order matters: earlier candidates fill the pact first and can keep later
            // ones out.
            if (pact.size() >= COALITION_MAX) break;
            if (!hostileToHegemon.test(c)) continue;
            boolean fightsSomeoneInPact = false;
            for (T member : pact) {
                // War is checked both ways, since the predicate need not be symmetric.
                if (atWarWith.test(c, member) || atWarWith.test(member, c)) {
                    fightsSomeoneInPact = true;
                    break;
                }
            }
            if (!fightsSomeoneInPact) pact.add(c);
        }
        // A lone member yields an empty list, never a single-member pact.
        return pact.size() >= 2 ? pact : List.of();
    }
}
