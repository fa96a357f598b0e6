package com.alvidor.entity.npc.patrol;

import java.util.List;
import java.util.function.DoubleSupplier;

/** Waehlt Kriegsziele gewichtet nach Reiz und Wartezeit und bestimmt,
 *  wie viele Wachen eine Garnison entbehren kann. Reine Mathematik. */
public final class WarPlanner {
    private WarPlanner() {}

    /** Obergrenze des Starvation-Faktors. */
    public static final double MAX_STARVATION = 3.0;

    /** Anteil der maximalen Garnison, der mindestens zuhause bleibt. */
    public static final double GARRISON_FLOOR = 0.4;
    /** Gewicht der eigenen Bedrohung beim Garnisonsboden. */
    public static final double THREAT_WEIGHT = 0.8;

    /** Moegliches Angriffsziel einer Fraktion. */
    public record Candidate(String faction, String targetKey, double appeal, long idleTicks) {}

    /** Starvation-Faktor: 1 plus Leerlauf in Cooldowns, gedeckelt auf
     *  MAX_STARVATION; ohne Cooldown immer 1. */
    public static double starvation(long idleTicks, long cooldownTicks) {
        if (cooldownTicks <= 0) return 1.0;
        // Example: idle 1000 with cooldown 2000 gives 1.5, and idle 6000 gives 4, capped to 3.0.
        // Negative idle counts as zero.
        double s = 1.0 + (double)Math.max(0, idleTicks) / cooldownTicks;
        return Math.min(MAX_STARVATION, s);
    }

    public static double weight(Candidate c, long cooldownTicks) {
        // Negative appeal counts as zero weight, so such a candidate is never picked.
        return Math.max(0, c.appeal) * starvation(c.idleTicks, cooldownTicks);
    }

    /** Gewichtete Zufallswahl. Null = kein Gewicht vorhanden -> kein Angriff. */
    public static Candidate pick(List<Candidate> candidates, long cooldownTicks, DoubleSupplier roll) {
        if (candidates == null || candidates.isEmpty()) return null;
        double total = 0;
        for (Candidate c : candidates) total += weight(c, cooldownTicks);
        if (total <= 0) return null;
        // Clamping keeps r below total, so the first loop normally returns. For example, weights 2
        // and 1 with roll 0.5 give r 1.5 and pick the first.
        double r = Math.min(Math.max(roll.getAsDouble(), 0), 0.999999) * total;
        for (Candidate c : candidates) {
            r -= weight(c, cooldownTicks);
            if (r < 0) return c;
        }
        // Rundungspuffer: letztes positives Gewicht
        for (int i = candidates.size() - 1; i >= 0; i--) {
            if (weight(candidates.get(i), cooldownTicks) > 0) return candidates.get(i);
        }
        return null;
    }

    /** Wie viele Wachen duerfen ausruecken? Es bleibt mindestens das
     *  Groessere aus GARRISON_FLOOR x Maximalgarnison und
     *  THREAT_WEIGHT x Bedrohung zurueck. */
    public static int safeToSend(int guard, int guardMax, double threat) {
        double floor = Math.max(guardMax * GARRISON_FLOOR, threat * THREAT_WEIGHT);
        // Example: guard 10, guardMax 20, threat 5 give a floor of max(8, 4) = 8, so 2 may leave.
        // A guard at or below the floor sends 0.
        return (int)Math.max(0, Math.min(guard, Math.floor(guard - floor)));
    }
}
