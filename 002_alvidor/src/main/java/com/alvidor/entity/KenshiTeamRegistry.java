package com.alvidor.entity;

import com.alvidor.AlviDor;
import com.alvidor.entity.ai.HuntMemory;
import com.alvidor.mob.Near;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Team registry — tracks Kenshi mobs per team_id.
 *
 * <h3>What this does</h3>
 * <ul>
 *   <li>Maintains a per-level map of {@code teamId → List<Mob>}</li>
 *   <li>{@link #allies} — get living same-team peers</li>
 *   <li>{@link #enemies} — get living other-team mobs within range</li>
 *   <li>{@link #shareTarget} — finds allies without a target, assigns them the target</li>
 *   <li>{@link #allyCentroid} — cohesion centroid for formation/rally logic</li>
 *   <li>Periodic purge of dead references (every 500 lookup calls)</li>
 * </ul>
 *
 * <h3>Per-level partitioning</h3>
 * <p>{@link WeakHashMap} keyed by {@link Level} — when a level is GC'd,
 * its registry is auto-cleaned.
 */
public final class KenshiTeamRegistry {

    /**
     * An entry disappears only once its Level is no longer reachable elsewhere.
     */
    private static final WeakHashMap<Level, KenshiTeamRegistry> INSTANCES =
            new WeakHashMap<>();

    /**
     * Multimap of teamId → list of mobs of that team.
     * <p>Mobs register/unregister via {@link #add} and {@link #remove}.
     * Read with {@link #allies} (filters out the caller and dead entries).
     */
    private final HashMap<Integer, ArrayList<Mob>> teams = new HashMap<>();

    /** Counter; every {@link #PURGE_EVERY_CALLS}th access triggers a dead-mob sweep. */
    private int callsSincePurge = 0;

    /** Sweep dead mobs from team lists every this many read-ops. */
    private static final int PURGE_EVERY_CALLS = 500;

    /** Trigger a purge sweep if enough calls have accumulated. */
    private void maybePurge() {
        // Only allies, slotOf and enemies advance this counter. The other lookups neither count
        // nor purge.
        if (++callsSincePurge < PURGE_EVERY_CALLS) return;
        callsSincePurge = 0;
        for (ArrayList<Mob> list : teams.values()) {
            // Lists emptied by a purge stay in the map, so describeState can still show "teamN:
            // 0/0".
            list.removeIf(m -> !m.m_6084_());
        }
    }

    private KenshiTeamRegistry() {
    }

    /**
     * Returns the per-level registry instance — creates on first call.
     */
    public static KenshiTeamRegistry get(Level level) {
        return INSTANCES.computeIfAbsent(level, l -> {
            AlviDor.LOGGER.debug("[TeamRegistry] Created new registry for level '{}'", l.m_46472_().m_135782_());
            return new KenshiTeamRegistry();
        });
    }

    /** Registers a mob under a team. */
    public void add(int teamId, Mob mob) {
        // There is no duplicate check. A mob added twice keeps two entries, and each remove() call
        // drops only one of them.
        ArrayList<Mob> list = teams.computeIfAbsent(teamId, k -> new ArrayList<>());
        list.add(mob);
        AlviDor.LOGGER.debug("[TeamRegistry] ADD team={} mob='{}' → team size={}",
                teamId, mob.m_7755_().getString(), list.size());
    }

    /** Removes a mob's entry. */
    public void remove(int teamId, Mob mob) {
        ArrayList<Mob> list = teams.get(teamId);
        if (list != null) {
            boolean removed = list.remove(mob);
            AlviDor.LOGGER.debug("[TeamRegistry] REMOVE team={} mob='{}' found={} → team size={}",
                    teamId, mob.m_7755_().getString(), removed, list.size());
        } else {
            AlviDor.LOGGER.warn("[TeamRegistry] REMOVE team={} mob='{}' — team not found in registry", teamId, mob.m_7755_().getString());
        }
    }

    /** Returns all living mobs in the given team, excluding {@code exclude}. */
    public List<Mob> allies(int teamId, Mob exclude) {
        maybePurge();
        ArrayList<Mob> list = teams.get(teamId);
        // The empty result is List.of() and cannot be modified; otherwise the caller gets a fresh
        // mutable list.
        if (list == null || list.isEmpty()) return List.of();
        // Single-pass filter: exclude + dead skip.
        List<Mob> result = new ArrayList<>(list.size());
        int n = list.size();
        for (int i = 0; i < n; i++) {
            Mob m = list.get(i);
            // Liveness is checked on every call, because a purge runs only once every 500 calls.
            if (m != exclude && m.m_6084_()) result.add(m);
        }
        return result;
    }

    /**
     * Deterministic squad slot via UUID ordering: returns
     * {@code (countOfLivingAlliesWithLesserUuid << 32) | livingAllyCountIncludingSelf}
     * in one pass (no list alloc). Every teammate reads the same inputs, so ranks are
     * distinct and consistent across the squad.
     */
    public long slotOf(int teamId, Mob exclude, UUID uuid) {
        maybePurge();
        ArrayList<Mob> list = teams.get(teamId);
        int less = 0;
        // The caller counts in total even when it is not registered in the list.
        int total = 1; // self
        if (list != null) {
            int n = list.size();
            for (int i = 0; i < n; i++) {
                Mob m = list.get(i);
                if (m != exclude && m.m_6084_()) {
                    total++;
                    // UUID.compareTo gives every teammate the same ordering. For example, the
                    // caller plus 3 living allies, one of them with a lesser UUID, gives (1L <<
                    // 32) | 4 = 4294967300. Read the rank back with >>> 32 and the size with
                    // (int).
                    if (m.m_20148_().compareTo(uuid) < 0) less++;
                }
            }
        }
        return ((long) less << 32) | (long) total;
    }

    /**
     * Returns all living mobs NOT in the given team within {@code maxRange}.
     */
    public List<Mob> enemies(int myTeamId, Vec3 pos, double maxRange) {
        double rangeSq = maxRange * maxRange;
        List<Mob> result = new ArrayList<>();
        maybePurge();
        for (Map.Entry<Integer, ArrayList<Mob>> entry : teams.entrySet()) {
            if (entry.getKey() == myTeamId) continue;
            ArrayList<Mob> list = entry.getValue();
            for (Mob m : list) {
                // Squared distances avoid a square root; a range of 16 compares against 256.
                if (m.m_6084_() && m.m_20238_(pos) <= rangeSq) {
                    result.add(m);
                }
            }
        }
        return result;
    }

    /** Returns true if at least one living ally is within {@code range} of the caller. */
    public boolean hasNearbyAlly(int teamId, Mob exclude, double range) {
        // Bucketed sweep для KenshiMobBase; линейный обход списка — для остальных.
        if (exclude instanceof KenshiMobBase km) {
            double rangeSq = range * range;
            // The flag lives in an array because the lambda can only capture effectively final
            // locals.
            final boolean[] found = {false};
            // The callback re-checks team and distance itself, and returns false once an ally is
            // found.
            Near.team(km, range, teamId, other -> {
                if (other.getTeamId() != teamId) return true;
                if (other.m_20280_(km) > rangeSq) return true;
                found[0] = true;
                return false;
            });
            return found[0];
        }
        ArrayList<Mob> list = teams.get(teamId);
        if (list == null) return false;
        double rangeSq = range * range;
        for (Mob m : list) {
            if (m == exclude) continue;
            if (m.m_6084_() && m.m_20280_(exclude) <= rangeSq) return true;
        }
        return false;
    }

    /**
     * Computes the centroid (average position) of allies within {@code maxRange}.
     * Returns null if the team is empty or no ally is in range.
     * Uses a double-array accumulator inside the lambda.
     */
    public Vec3 allyCentroid(int teamId, Mob exclude, double maxRange) {
        ArrayList<Mob> list = teams.get(teamId);
        // The empty-team early return also applies to KenshiMobBase callers, even though their
        // sweep never reads the list.
        if (list == null || list.isEmpty()) return null;
        double rangeSq = maxRange * maxRange;
        // Bucketed sweep для KenshiMobBase caller'ов.
        if (exclude instanceof KenshiMobBase km) {
            double[] acc = {0, 0, 0};
            int[] cnt = {0};
            Near.team(km, maxRange, teamId, other -> {
                if (other.getTeamId() != teamId) return true;
                if (other.m_20280_(km) > rangeSq) return true;
                acc[0] += other.m_20185_();
                acc[1] += other.m_20186_();
                acc[2] += other.m_20189_();
                cnt[0]++;
                return true;
            });
            // Null when no ally was within range.
            if (cnt[0] <= 0) return null;
            return new Vec3(acc[0] / cnt[0], acc[1] / cnt[0], acc[2] / cnt[0]);
        }
        double sx = 0, sy = 0, sz = 0;
        int count = 0;
        for (Mob m : list) {
            if (m == exclude || !m.m_6084_()) continue;
            if (m.m_20280_(exclude) > rangeSq) continue;
            sx += m.m_20185_();
            sy += m.m_20186_();
            sz += m.m_20189_();
            count++;
        }
        if (count <= 0) return null;
        return new Vec3(sx / count, sy / count, sz / count);
    }

    /**
     * Shares a target with allies without a target within {@code range} of {@code source}.
     */
    public void shareTarget(int teamId, Mob source, LivingEntity target, double range) {
        ArrayList<Mob> list = teams.get(teamId);
        if (list == null) return;
        double rangeSq = range * range;
        int shared = 0;
        // Bucketed sweep для KenshiMobBase source.
        if (source instanceof KenshiMobBase ks) {
            Near.team(ks, range, teamId, other -> {
                if (other.getTeamId() != teamId) return true;
                // Allies that already have a target are never retargeted.
                if (other.m_5448_() != null) return true;
                if (other.m_20280_(ks) > rangeSq) return true;
                other.m_6710_(target);
                // Records to HuntMemory only if the target actually took.
                if (other.m_5448_() == target) {
                    HuntMemory.told(other, ks, target);
                }
                return true;
            });
            // This branch returns without logging; the shared count is kept only on the list path.
            return;
        }
        for (Mob m : list) {
            if (m == source || !m.m_6084_()) continue;
            if (m.m_5448_() != null) continue;
            if (m.m_20280_(source) > rangeSq) continue;
            m.m_6710_(target);
            // HuntMemory is updated only when both the receiver and the source are KenshiMobBase.
            if (m instanceof KenshiMobBase km && source instanceof KenshiMobBase ally
                    && m.m_5448_() == target) {
                HuntMemory.told(km, ally, target);
            }
            shared++;
        }
        if (shared > 0) {
            AlviDor.LOGGER.debug("[TeamRegistry] shareTarget: team={} source='{}' → shared target '{}' with {} allies",
                    teamId, source.m_7755_().getString(), target.m_7755_().getString(), shared);
        }
    }

    /**
     * Counts up to {@code limit} enemy mobs near {@code pos} — for defensive
     * heuristics like "fall back when outnumbered". Не enemies() — тот
     * аллоцирует List на каждый вызов.
     *
     * Команда вызывающего пропускается целиком, без проверки дистанции.
     */
    public int countEnemiesNear(int myTeamId, Vec3 pos, double range, int limit) {
        double rangeSq = range * range;
        int count = 0;
        for (Map.Entry<Integer, ArrayList<Mob>> entry : teams.entrySet()) {
            if (entry.getKey() == myTeamId) continue;
            ArrayList<Mob> list = entry.getValue();
            for (Mob m : list) {
                if (!m.m_6084_()) continue;
                if (m.m_20238_(pos) <= rangeSq) {
                    count++;
                    // The result is min(actual, limit). With a limit of 0 or less, the first enemy
                    // found still returns 1.
                    if (count >= limit) return count;
                }
            }
        }
        return count;
    }

    /**
     * One-line description of the current registry state.
     * <p>Returns e.g. {@code "team0: 3/3  team1: 5/5"} (alive/registered) or
     * {@code "no teams registered"}.
     */
    public String describeState() {
        if (teams.isEmpty()) return "no teams registered";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, ArrayList<Mob>> e : teams.entrySet()) {
            long alive = e.getValue().stream().filter(LivingEntity::m_6084_).count();
            sb.append("team").append(e.getKey())
                .append(": ").append(alive).append("/").append(e.getValue().size())
                .append("  ");
        }
        // trim() drops the two trailing spaces after the last team.
        return sb.toString().trim();
    }

    /**
     * Logs the current registry state at DEBUG level in one line:
     * {@code [TeamRegistry] State: team0=3/3 team1=5/5}.
     */
    public void logState() {
        if (teams.isEmpty()) {
            AlviDor.LOGGER.debug("[TeamRegistry] State: no teams registered");
            return;
        }
        StringBuilder sb = new StringBuilder("[TeamRegistry] State: ");
        for (Map.Entry<Integer, ArrayList<Mob>> e : teams.entrySet()) {
            long alive = e.getValue().stream().filter(LivingEntity::m_6084_).count();
            sb.append("team").append(e.getKey())
                .append("=").append(alive).append("/").append(e.getValue().size())
                .append(" ");
        }
        AlviDor.LOGGER.debug("{}", sb.toString().trim());
    }
}
