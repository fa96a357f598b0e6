package com.alvidor.city;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A garrison's soldiers counted BY RACE, so losses can be taken proportionally to each
 * race's share. Kept in step with the live count by {@link #reconcile}.
 */
public final class GarrisonRoster {

    /** race id -> head count. Insertion-ordered, so iteration is deterministic. */
    private final Map<String, Integer> byRace = new LinkedHashMap<>();

    /**
     * Summed on every call; nothing is cached.
     */
    public int total() { int n = 0; for (int v : byRace.values()) n += v; return n; }
    public boolean isEmpty() { return total() <= 0; }
    public int of(String race) { return byRace.getOrDefault(race, 0); }
    /** Defensive copy — never hand out the live map. */
    public Map<String, Integer> snapshot() { return new LinkedHashMap<>(byRace); }

    /** Book {@code n} soldiers of {@code race}; ignored for a null or empty race or n <= 0. */
    public void add(String race, int n) {
        if (race == null || race.isEmpty() || n <= 0) return;
        byRace.merge(race, n, Integer::sum);
    }

    /** Remove up to {@code n} soldiers, PROPORTIONAL to each race's share, and return
     *  how many were taken of each race. */
    public Map<String, Integer> take(int n) {
        Map<String, Integer> taken = new LinkedHashMap<>();
        int have = total();
        if (n <= 0 || have <= 0) return taken;
        // Floor each race's share (never over-take a race), then hand the rest out one at a time.
        int want = Math.min(n, have);
        int assigned = 0;
        for (Map.Entry<String, Integer> e : byRace.entrySet()) {
            // For {a:5, b:3}, taking 4 of 8 floors to a 2 and b 1 (1.5 rounded down). That leaves
            // 1 for the round below.
            int share = (int) Math.floor(e.getValue() * (double) want / have);
            if (share > 0) { taken.put(e.getKey(), share); assigned += share; }
        }
        // The remainder goes round the races, largest first, skipping races already fully taken.
        List<String> order = new ArrayList<>(byRace.keySet());
        // Largest first. The sort is stable, so equal counts keep insertion order. In the example,
        // a gets the last one, taking {a:3, b:1}.
        order.sort((a, b) -> Integer.compare(byRace.get(b), byRace.get(a)));
        int i = 0;
        while (assigned < want && !order.isEmpty()) {
            String race = order.get(i % order.size());
            int already = taken.getOrDefault(race, 0);
            if (already < byRace.get(race)) {
                taken.merge(race, 1, Integer::sum); assigned++;
            }
            i++;
            // Caps the round trips. want never exceeds have, so a spare slot is normally found
            // long before this.
            if (i > order.size() * (want + 1)) break; // safety stop
        }
        for (Map.Entry<String, Integer> e : taken.entrySet()) {
            int left = byRace.get(e.getKey()) - e.getValue();
            // Races taken down to zero are dropped, so total and dominant never see empty entries.
            if (left > 0) byRace.put(e.getKey(), left); else byRace.remove(e.getKey());
        }
        return taken;
    }

    /** One soldier's race, picked at random weighted by the counts; the roster is not
     *  changed. {@code null} when empty. */
    public String pick(Random rng) {
        int have = total();
        if (have <= 0) return null;
        // roll is 0..have-1. For {a:5, b:3}, rolls 0..4 give a and rolls 5..7 give b.
        int roll = rng.nextInt(have);
        for (Map.Entry<String, Integer> e : byRace.entrySet()) {
            roll -= e.getValue();
            if (roll < 0) return e.getKey();
        }
        return byRace.keySet().iterator().next(); // unreachable
    }

    /** The race with the largest count; {@code null} when empty. */
    public String dominant() {
        String best = null; int bestN = 0;
        for (Map.Entry<String, Integer> e : byRace.entrySet()) {
            // Strict greater-than, so a tie goes to the race booked first.
            if (e.getValue() > bestN) { bestN = e.getValue(); best = e.getKey(); }
        }
        return best;
    }

    /** What fraction of the garrison a race makes up, 0..1. */
    public float share(String race) {
        int have = total();
        return have <= 0 ? 0f : (float) of(race) / have;
    }

    /** A defensive copy. */
    public GarrisonRoster copy() {
        GarrisonRoster c = new GarrisonRoster();
        c.byRace.putAll(this.byRace);
        return c;
    }

    /**
     * Bring the tally into step with the live garrison count. An excess is taken off
     * proportionally; a shortfall is added as {@code fill}, or as the dominant race when
     * {@code fill} is null or empty.
     */
    public void reconcile(int actual, String fill) {
        int have = total();
        if (actual < 0) actual = 0;
        if (actual == have) return;
        if (actual < have) { take(have - actual); return; }
        String race = fill != null && !fill.isEmpty() ? fill : dominant();
        // With no fill and an empty roster there is no race to add, so the tally stays below
        // actual.
        if (race == null || race.isEmpty()) return;
        add(race, actual - have);
    }

    // ---- persistence: one string "race:n;race:n" ----

    public String serialize() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> e : byRace.entrySet()) {
            if (sb.length() > 0) sb.append(';');
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.toString();
    }

    public static GarrisonRoster deserialize(String s) {
        GarrisonRoster r = new GarrisonRoster();
        if (s == null || s.isBlank()) return r;
        for (String part : s.split(";")) {
            // Splits at the last colon, so a race id may contain colons. A part with no colon or
            // an empty race is skipped.
            int c = part.lastIndexOf(':');
            if (c <= 0) continue;
            // A bad number skips only that part. add drops counts of 0 or less, and a repeated
            // race is summed.
            try { r.add(part.substring(0, c), Integer.parseInt(part.substring(c + 1))); }
            catch (NumberFormatException ignored) {}
        }
        return r;
    }
}
