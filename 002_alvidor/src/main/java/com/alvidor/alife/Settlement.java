package com.alvidor.alife;

import com.alvidor.alife.econ.Production;
import com.alvidor.alife.econ.Stockpile;
import com.alvidor.city.GarrisonRoster;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Per-settlement garrison + AI ledger.
 *
 * <p>{@link #guard}/{@link #patrol} are the current garrison counts;
 * {@link #guardMax}/{@link #patrolMax} are the recruitment targets the pool
 * refills toward. {@link #effectiveGuardMax}, {@link #exhaustionAppliedDay}
 * and {@link #exhaustionPeakFrac} lower the guard target for
 * {@link #EXHAUSTION_WINDOW_DAYS} days after a recorded loss, ramping back
 * to {@link #guardMax}.</p> */
public final class Settlement {
    /** Recruit targets by tier ({@link #cityTier} / {@link #villageTier}). */
    public static final int[] CITY_GUARD_TIER  = {27, 38, 57}; // lore rank <55 / 55-70 / 71+
    public static final int[] CITY_PATROL_TIER = {18, 25,  38};
    public static final int[] OUT_GUARD_TIER   = {12, 15,  20}; // rank <50 / 50-55 / 56+
    public static final int[] OUT_PATROL_TIER  = { 8, 10,  13};
    /** Default recruit targets: the middle tier. */
    public static final int OUT_GUARD    = OUT_GUARD_TIER[1];
    public static final int OUT_PATROL   = OUT_PATROL_TIER[1];
    public static final int CITY_GUARD   = CITY_GUARD_TIER[1];
    public static final int CITY_PATROL  = CITY_PATROL_TIER[1];

    public final boolean   town;
    /** Recruitment target for guards. */
    public int     guardMax;
    /** Current guard count. */
    public int     guard;
    /** Recruitment target for patrol. */
    public int     patrolMax;
    /** Current patrol count. */
    public int     patrol;
    /** Parent city key; {@code null} when unset. */
    public String  parentCityKey;
    /** Guard target the settlement was created with. */
    public int     baseGuardMax;

    /** Map key: {@code city:<name>} for towns, {@code out:<cx>,<cz>} otherwise. */
    public static String key(CitySites.City c) {
        // Only town keys carry the city: prefix that Treasury.has checks, so outposts never get a
        // treasury. Outposts are keyed by position, so two outposts at the same cx,cz share one
        // key.
        return c.town() ? townKey(c.name()) : "out:" + c.cx() + "," + c.cz();
    }

    public static String townKey(String name) {
        return "city:" + name;
    }

    /** Tier index for a city: the rank is scaled by 1/1.5 before the thresholds. */
    public static int cityTier(int rank) {
        // Example: rank 81 gives 81 / 1.5 = 54 (tier 0), rank 82 gives 54.67, rounded to 55 (tier
        // 1), and rank 106 gives 70.67, rounded to 71 (tier 2).
        int lore = (int) Math.round(rank / 1.5);
        if (lore < 55) return 0;
        if (lore <= 70) return 1;
        return 2;
    }

    /** Tier index for an outpost. */
    static int villageTier(int rank) {
        // The rank is used unscaled here, unlike cityTier. Ranks 50 to 55 are tier 1 and 56 and
        // above are tier 2.
        if (rank < 50) return 0;
        if (rank <= 55) return 1;
        return 2;
    }

    /** Day the last exhaustion was applied; {@code -1} = none. Persisted. */
    public long    exhaustionAppliedDay = -1L;
    /** Fraction of {@link #guardMax} removed at the start of the exhaustion
     *  window; it ramps off over {@link #EXHAUSTION_WINDOW_DAYS}. */
    public double  exhaustionPeakFrac;
    /** Roster of the garrison slots. */
    public final GarrisonRoster roster = new GarrisonRoster();
    /**
     * Shared by effectiveGuardMax and recruitsSuppressed, so changing it lengthens or shortens
     * both the target ramp and the recruit suppression.
     */
    static final long EXHAUSTION_WINDOW_DAYS = 14L;

    // ---- Economy ----

    public final Stockpile             stock = new Stockpile(STOCK_CAP);
    /**
     * Lines are saved in list order and reloaded in the same order.
     */
    public final List<Production.Line> lines = new ArrayList<>();
    /**
     * Map.of() is immutable, so demand must be replaced with a new map rather than updated in
     * place. It is neither saved nor loaded.
     */
    public Map<String, Integer>        demand = Map.of();
    /** Single-element mutable buffer for the food carry. */
    public final double[] foodCarry = new double[1];
    /** Captive snapshots held by this settlement. Persisted. */
    public final List<net.minecraft.nbt.CompoundTag> captives = new ArrayList<>();
    /** Sim-day of the last economy settlement, {@code -1} = never. */
    public long   econDay = -1;
    /** Fed level; starts at 1 so a new settlement isn't starving. */
    public double fed = 1.0;
    /** Accumulated fractional repair. */
    public double repairCredit;
    public static final int STOCK_CAP = 5000;
    /** Synced counts by key; {@code null} = never synced. Persisted when set. */
    public Map<String, Integer> synced;
    /** Day of the first sync, {@code -1} = none. */
    public long firstSync = -1L;

    /** Sim-day of the last caravan, {@code -1} = never. */
    public long   lastCaravanDay = -1;

    /** Station counts per kind. {@link #drills} starts at -1. */
    public int drills    = -1;
    public int quarries;
    public int furnaces;
    public int benches;
    public int farms;

    /** Construct a settlement with the default recruit targets. */
    Settlement(boolean town) {
        this(town,
             town ? CITY_GUARD : OUT_GUARD,
             town ? CITY_PATROL : OUT_PATROL);
    }

    /** Explicit recruit targets. */
    Settlement(boolean town, int guardMax, int patrolMax) {
        this.town     = town;
        this.guard    = guardMax;     // start full
        this.guardMax = guardMax;
        this.patrol   = patrolMax;
        this.patrolMax = patrolMax;
        // baseGuardMax keeps this first target even after guardMax is changed later.
        this.baseGuardMax = guardMax;
    }

    /** Guard recruitment target at sim-time {@code day}: reduced by the
     *  exhaustion fraction, which ramps linearly to zero over
     *  {@link #EXHAUSTION_WINDOW_DAYS}. Never below 1. */
    public int effectiveGuardMax(long day) {
        // -1 is the default, and it stays -1 after a load without exhDay. It means no exhaustion
        // is recorded.
        if (exhaustionAppliedDay < 0) return guardMax;
        long elapsed = day - exhaustionAppliedDay;
        if (elapsed >= EXHAUSTION_WINDOW_DAYS) return guardMax;
        // A day before exhaustionAppliedDay is clamped to elapsed 0 and gets the full peak.
        // Example: guardMax 38, peak 0.5, 7 days elapsed gives frac = 0.5 * (1 - 7/14) = 0.25 and
        // target = round(38 * 0.75) = 29.
        double frac = exhaustionPeakFrac * (1.0 - Math.max(0, elapsed) / (double) EXHAUSTION_WINDOW_DAYS);
        // The floor matters for small targets: guardMax 1 at the 0.85 cap gives round(0.15) = 0,
        // which is raised to 1.
        return Math.max(1, (int) Math.round(guardMax * (1.0 - frac)));
    }

    /** Record an exhaustion of {@code lossFrac} (capped at 0.85) on {@code day}.
     *  {@code lossFrac<=0} records nothing. */
    public void applyExhaustion(long day, double lossFrac) {
        if (lossFrac <= 0.0) return;
        // A new loss replaces the previous record outright and restarts the window, even if the
        // new fraction is smaller than what was still in effect.
        exhaustionAppliedDay = day;
        exhaustionPeakFrac = Math.min(0.85, lossFrac);
    }

    /** True while a recorded exhaustion of at least 50% is inside its window. */
    public boolean recruitsSuppressed(long day) {
        // Unlike effectiveGuardMax, a day before the recorded one counts as outside the window.
        if (exhaustionAppliedDay < 0 || day < exhaustionAppliedDay) return false;
        if (day - exhaustionAppliedDay >= EXHAUSTION_WINDOW_DAYS) return false;
        // This compares the stored peak, not the ramped fraction, so suppression lasts the whole
        // window however far the target has recovered.
        return exhaustionPeakFrac >= 0.50;
    }

    /** Adds one guard up to the effective target, otherwise one patrol. */
    void recruit(long day) {
        // Guards fill first, and patrol grows only once guard has reached the effective target. A
        // guard count already above a lowered target is left as is.
        int cap = effectiveGuardMax(day);
        if (guard < cap)            guard++;
        else if (patrol < patrolMax) patrol++;
    }

    // ---- save ----

    CompoundTag save(String key) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("k", key);
        t.m_128379_("town", town);
        t.m_128405_("gM", guardMax);
        t.m_128405_("g", guard);
        t.m_128405_("pM", patrolMax);
        t.m_128405_("p", patrol);
        t.m_128405_("baseGM", baseGuardMax);
        if (parentCityKey != null) t.m_128359_("parent", parentCityKey);
        if (!roster.isEmpty()) t.m_128359_("roster", roster.serialize());
        // Both exhaustion keys are written only while an exhaustion is recorded. When exhDay is
        // absent, load keeps the -1 default.
        if (exhaustionAppliedDay >= 0) {
            t.m_128356_("exhDay", exhaustionAppliedDay);
            t.m_128347_("exhFrac", exhaustionPeakFrac);
        }
        CompoundTag st = new CompoundTag();
        for (var e : stock.view().entrySet()) st.m_128405_(e.getKey(), e.getValue());
        t.m_128365_("stock", st);
        // The fractional carry is stored as a double.
        ListTag ln = new ListTag();
        for (var l : lines) {
            CompoundTag lt = new CompoundTag();
            lt.m_128359_("r", l.recipe);
            lt.m_128405_("w", l.workers);
            lt.m_128347_("c", l.carry);
            ln.add(lt);
        }
        t.m_128365_("lines", ln);
        t.m_128347_("food", foodCarry[0]);
        t.m_128356_("econDay", econDay);
        t.m_128347_("fed", fed);
        t.m_128347_("repair", repairCredit);
        // Written whenever synced is non-null, even when empty, so load can tell an empty sync
        // apart from never synced.
        if (synced != null) {
            CompoundTag sy = new CompoundTag();
            for (var e : synced.entrySet()) sy.m_128405_(e.getKey(), e.getValue());
            t.m_128365_("synced", sy);
        }
        t.m_128356_("firstSync", firstSync);
        // The station ledger, including -1 values.
        t.m_128385_("stations", new int[] { drills, quarries, furnaces, benches, farms });
        t.m_128356_("caravanDay", lastCaravanDay);
        if (!captives.isEmpty()) {
            ListTag cl = new ListTag();
            cl.addAll(captives);
            t.m_128365_("captives", cl);
        }
        return t;
    }

    static Settlement load(CompoundTag t) {
        // The constructor fills in default targets for the town flag. Every count below then
        // overwrites them from the tag.
        Settlement r = new Settlement(t.m_128471_("town"));
        r.guardMax  = t.m_128451_("gM");
        r.guard     = t.m_128451_("g");
        r.patrolMax = t.m_128451_("pM");
        r.patrol    = t.m_128451_("p");
        // An absent baseGM falls back to the loaded guardMax, not to the tier default.
        r.baseGuardMax = t.m_128441_("baseGM") ? t.m_128451_("baseGM") : r.guardMax;
        if (t.m_128441_("parent")) r.parentCityKey = t.m_128461_("parent");
        if (t.m_128441_("roster")) {
            // roster is final, so the deserialized entries are copied into it instead of replacing
            // it. reconcile runs before that copy.
            r.roster.reconcile(0, null);
            for (var e : com.alvidor.city.GarrisonRoster.deserialize(
                    t.m_128461_("roster")).snapshot().entrySet()) {
                r.roster.add(e.getKey(), e.getValue());
            }
        }
        if (t.m_128441_("exhDay")) {
            r.exhaustionAppliedDay = t.m_128454_("exhDay");
            r.exhaustionPeakFrac = t.m_128459_("exhFrac");
        }
        CompoundTag st = t.m_128469_("stock");
        for (String k : st.m_128431_()) r.stock.add(k, st.m_128451_(k));
        // 10 = compound tag type
        for (var raw : t.m_128437_("lines", 10)) {
            CompoundTag lt = (CompoundTag) raw;
            var l = new Production.Line(lt.m_128461_("r"), lt.m_128451_("w"));
            l.carry = lt.m_128459_("c");
            r.lines.add(l);
        }
        // food and repair are read without a presence check. econDay, fed, firstSync and
        // caravanDay get explicit defaults when absent.
        r.foodCarry[0] = t.m_128459_("food");
        r.econDay      = t.m_128441_("econDay") ? t.m_128454_("econDay") : -1;
        // Falls back to 1.0 so a settlement loaded without fed does not start out starving.
        r.fed          = t.m_128441_("fed") ? t.m_128459_("fed") : 1.0;
        r.repairCredit = t.m_128459_("repair");
        if (t.m_128441_("synced")) {
            // A TreeMap keeps the loaded synced counts in key order.
            r.synced = new TreeMap<>();
            CompoundTag sy = t.m_128469_("synced");
            for (String k : sy.m_128431_()) r.synced.put(k, sy.m_128451_(k));
        }
        r.firstSync = t.m_128441_("firstSync") ? t.m_128454_("firstSync") : -1;
        int[] sc = t.m_128465_("stations");
        // Any other length keeps the constructor defaults: drills -1, the other stations 0.
        if (sc.length == 5) {
            r.drills   = sc[0];
            r.quarries = sc[1];
            r.furnaces = sc[2];
            r.benches  = sc[3];
            r.farms    = sc[4];
        }
        r.lastCaravanDay = t.m_128441_("caravanDay") ? t.m_128454_("caravanDay") : -1;
        for (var raw : t.m_128437_("captives", 10)) {
            r.captives.add((CompoundTag) raw);
        }
        return r;
    }
}
