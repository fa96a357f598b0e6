/*
 * Keeps one registry per Level that maps an integer team id to the mobs registered on that team,
 * and answers ally and enemy queries from it. Callers get the registry through get and must call
 * add and remove themselves. Ally queries made by a KenshiMobBase go through SimIndex.forEachNear,
 * limited by a ring from ringFor. Other callers scan the team list. allies and enemies also drive
 * a periodic purge of entries whose m_6084_ is false. The class holds no locks.
 */
package com.alvidor.entity;

import com.alvidor.AlviDor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class KenshiTeamRegistry {

    /**
     * One registry per Level; because the map is a WeakHashMap, a Level that is no longer
     * referenced elsewhere can drop its registry.
     */
    private static final WeakHashMap<Level, KenshiTeamRegistry> INSTANCES = new WeakHashMap<>();

    /**
     * Lists are never removed from the map, even when emptied, and add does not check for
     * duplicates, so calling add twice stores the mob twice.
     */
    private final HashMap<Integer, ArrayList<Mob>> teams = new HashMap<>();
    /**
     * Counts calls to allies and enemies since the last purge.
     */
    private int callsSincePurge = 0;
    private static final int PURGE_EVERY_CALLS = 500;

    /**
     * On the 500th call the counter resets and every list loses its entries whose m_6084_ is
     * false. Calls 1 to 499 return at once, so up to 499 queries can see stale entries that they
     * filter themselves.
     */
    private void maybePurge() {
        if (++callsSincePurge < PURGE_EVERY_CALLS) return;
        callsSincePurge = 0;
        for (ArrayList<Mob> list : teams.values()) list.removeIf(m -> !m.m_6084_());
    }

    private KenshiTeamRegistry() {}

    /**
     * The registry is created lazily on the first request for a level, and its dimension key is
     * logged once.
     */
    public static KenshiTeamRegistry get(Level level) {
        return INSTANCES.computeIfAbsent(level, l -> {
            AlviDor.LOGGER.debug("[TeamRegistry] Created new registry for level '{}'", l.m_46472_().m_135782_());
            return new KenshiTeamRegistry();
        });
    }

    public void add(int teamId, Mob mob) {
        ArrayList<Mob> list = teams.computeIfAbsent(teamId, k -> new ArrayList<>());
        list.add(mob);
        AlviDor.LOGGER.debug("[TeamRegistry] ADD team={} mob='{}' → team size={}",
                teamId, mob.m_7755_().getString(), list.size());
    }

    /**
     * Removes only the first matching occurrence; an unknown team is logged as a warning and
     * nothing changes.
     */
    public void remove(int teamId, Mob mob) {
        ArrayList<Mob> list = teams.get(teamId);
        if (list != null) {
            boolean removed = list.remove(mob);
            AlviDor.LOGGER.debug("[TeamRegistry] REMOVE team={} mob='{}' found={} → team size={}",
                    teamId, mob.m_7755_().getString(), removed, list.size());
        } else {
            AlviDor.LOGGER.warn("[TeamRegistry] REMOVE team={} mob='{}' — team not found in registry",
                    teamId, mob.m_7755_().getString());
        }
    }

    /**
     * Forwards to SimIndex.ringFor so the range is turned into the ring argument that forEachNear
     * takes.
     */
    private static int ringFor(double range) {
        return com.alvidor.entity.lod.SimIndex.ringFor(range);
    }

    /**
     * Returns a new list copy, leaving out exclude (compared by reference) and any mob failing
     * m_6084_. An unknown or empty team gives the immutable List.of().
     */
    public List<Mob> allies(int teamId, Mob exclude) {
        maybePurge();
        ArrayList<Mob> list = teams.get(teamId);
        if (list == null || list.isEmpty()) return List.of();
        List<Mob> result = new ArrayList<>(list.size());
        for (int i = 0, n = list.size(); i < n; i++) {
            Mob m = list.get(i);
            if (m != exclude && m.m_6084_()) result.add(m);
        }
        return result;
    }

    /**
     * Scans every team except myTeamId and compares m_20238_(pos) with the squared range, so the
     * boundary is inclusive. For example, maxRange 16 gives 256.
     */
    public List<Mob> enemies(int myTeamId, Vec3 pos, double maxRange) {
        double rangeSq = maxRange * maxRange;
        List<Mob> result = new ArrayList<>();
        maybePurge();
        for (Map.Entry<Integer, ArrayList<Mob>> entry : teams.entrySet()) {
            // The Integer key is unboxed against the int, so team ids are compared by value, not
            // identity.
            if (entry.getKey() == myTeamId) continue;
            ArrayList<Mob> list = entry.getValue();
            for (Mob m : list) {
                if (!m.m_6084_())                     continue;
                if (m.m_20238_(pos) <= rangeSq)       result.add(m);
            }
        }
        return result;
    }

    public boolean hasNearbyAlly(int teamId, Mob exclude, double range) {
        // Delegate to SimIndex when the caller is a KenshiMobBase — ring-bounded
        // cells, no full team scan.
        if (exclude instanceof KenshiMobBase km) {
            final double rangeSq = range * range;
            final boolean[] found = {false};
            com.alvidor.entity.lod.SimIndex.forEachNear(km, ringFor(range), other -> {
                // Skip other teams and anything past the squared range; returning true lets
                // forEachNear continue.
                if (other.getTeamId() != teamId) return true;
                if (other.m_20280_(km) > rangeSq) return true;
                // The first qualifying ally ends the walk. The single-element array lets the
                // lambda write a result that the enclosing method can read.
                found[0] = true;
                return false; // stop
            });
            return found[0];
        }
        // Fallback for non-Kenshi mobs.
        ArrayList<Mob> list = teams.get(teamId);
        if (list == null) return false;
        double rangeSq = range * range;
        for (Mob m : list) {
            if (m == exclude || !m.m_6084_()) continue;
            if (m.m_20280_(exclude) <= rangeSq) return true;
        }
        return false;
    }

    /**
     * Returns the smallest squared distance to an ally within maxRange, or Double.MAX_VALUE when
     * there is none. For example, allies at squared distances 9 and 49 with maxRange 5 (rangeSq
     * 25) give 9.
     */
    public double nearestAllyDistSq(int teamId, Mob exclude, double maxRange) {
        if (exclude instanceof KenshiMobBase km) {
            final double rangeSq = maxRange * maxRange;
            final double[] min = {Double.MAX_VALUE};
            com.alvidor.entity.lod.SimIndex.forEachNear(km, ringFor(maxRange), other -> {
                if (other.getTeamId() != teamId) return true;
                double d = other.m_20280_(km);
                if (d <= rangeSq && d < min[0]) min[0] = d;
                return true;
            });
            return min[0];
        }
        ArrayList<Mob> list = teams.get(teamId);
        if (list == null) return Double.MAX_VALUE;
        double rangeSq = maxRange * maxRange;
        double min = Double.MAX_VALUE;
        for (Mob m : list) {
            if (m == exclude || !m.m_6084_()) continue;
            double d = m.m_20280_(exclude);
            if (d <= rangeSq && d < min) min = d;
        }
        return min;
    }

    /**
     * Averages the positions (m_20185_, m_20186_, m_20189_) of allies within maxRange and returns
     * null when none count. A missing team list returns null even for the SimIndex path. For
     * example, allies at x 0 and x 10 give x 5.
     */
    public Vec3 allyCentroid(int teamId, Mob exclude, double maxRange) {
        ArrayList<Mob> list = teams.get(teamId);
        if (list == null || list.isEmpty()) return null;
        double rangeSq = maxRange * maxRange;
        if (exclude instanceof KenshiMobBase km) {
            final double[] acc = {0, 0, 0};
            final int[]    cnt = {0};
            com.alvidor.entity.lod.SimIndex.forEachNear(km, ringFor(maxRange), other -> {
                if (other.getTeamId() != teamId) return true;
                if (other.m_20280_(km) > rangeSq) return true;
                acc[0] += other.m_20185_(); acc[1] += other.m_20186_(); acc[2] += other.m_20189_();
                cnt[0]++;
                return true;
            });
            return cnt[0] > 0 ? new Vec3(acc[0]/cnt[0], acc[1]/cnt[0], acc[2]/cnt[0]) : null;
        }
        double sx = 0, sy = 0, sz = 0; int count = 0;
        for (Mob m : list) {
            if (m == exclude || !m.m_6084_()) continue;
            if (m.m_20280_(exclude) > rangeSq) continue;
            sx += m.m_20185_(); sy += m.m_20186_(); sz += m.m_20189_(); count++;
        }
        return count > 0 ? new Vec3(sx / count, sy / count, sz / count) : null;
    }

    /**
     * Hands target through m_6710_ only to allies in range whose m_5448_ is null, so no existing
     * target is overridden.
     */
    public void shareTarget(int teamId, Mob source, LivingEntity target, double range) {
        ArrayList<Mob> list = teams.get(teamId);
        if (list == null) return;
        double rangeSq = range * range;
        int shared = 0;
        if (source instanceof KenshiMobBase ks) {
            com.alvidor.entity.lod.SimIndex.forEachNear(ks, ringFor(range), other -> {
                if (other.getTeamId() != teamId) return true;
                if (other.m_5448_() != null) return true;
                if (other.m_20280_(ks) <= rangeSq) other.m_6710_(target);
                return true;
            });
            // The SimIndex path returns here without touching shared, so only the list-scan path
            // logs a share count.
            return;
        }
        for (Mob m : list) {
            if (m == source || !m.m_6084_()) continue;
            if (m.m_5448_() != null) continue;
            if (m.m_20280_(source) > rangeSq) continue;
            m.m_6710_(target);
            shared++;
        }
        if (shared > 0) {
            AlviDor.LOGGER.debug("[TeamRegistry] shareTarget: team={} source='{}' → shared target '{}' with {} allies",
                    teamId, source.m_7755_().getString(), target.m_7755_().getString(), shared);
        }
    }

    /**
     * Calling equals on target keeps an ally with a null m_5448_ from throwing; it simply does not
     * match.
     */
    public boolean hasAllyOnTarget(int teamId, Mob exclude, LivingEntity target) {
        ArrayList<Mob> list = teams.get(teamId);
        if (list == null) return false;
        for (Mob m : list) {
            if (m == exclude || !m.m_6084_()) continue;
            if (target.equals(m.m_5448_())) return true;
        }
        return false;
    }

    /**
     * Same matching as hasAllyOnTarget, but collects every match and keeps only KenshiMobBase
     * instances.
     */
    public List<KenshiMobBase> alliesOnTarget(int teamId, Mob exclude, LivingEntity target) {
        ArrayList<Mob> list = teams.get(teamId);
        if (list == null) return List.of();
        List<KenshiMobBase> result = new ArrayList<>();
        for (Mob m : list) {
            if (m == exclude || !m.m_6084_()) continue;
            if (target.equals(m.m_5448_()) && m instanceof KenshiMobBase kmb) result.add(kmb);
        }
        return result;
    }

    /**
     * Stops as soon as count reaches limit, so the result is at most limit once limit is at least
     * 1. For example, limit 3 returns 3 on the third enemy found without scanning the rest.
     */
    public int countEnemiesNear(int myTeamId, Vec3 pos, double range, int limit) {
        double rangeSq = range * range;
        int count = 0;
        for (Map.Entry<Integer, ArrayList<Mob>> entry : teams.entrySet()) {
            if (entry.getKey() == myTeamId) continue;
            for (Mob m : entry.getValue()) {
                if (!m.m_6084_()) continue;
                if (m.m_20238_(pos) <= rangeSq && ++count >= limit) return count;
            }
        }
        return count;
    }

    /**
     * Builds entries such as "team1: 3/4  team2: 0/2", where alive counts mobs passing m_6084_.
     * They are separated by two spaces and trimmed.
     */
    public String describeState() {
        if (teams.isEmpty()) return "no teams registered";
        StringBuilder sb = new StringBuilder();
        for (var e : teams.entrySet()) {
            long alive = e.getValue().stream().filter(LivingEntity::m_6084_).count();
            sb.append("team").append(e.getKey()).append(": ")
              .append(alive).append("/").append(e.getValue().size())
              .append("  ");
        }
        return sb.toString().trim();
    }

    /**
     * Same counts as describeState but formatted "team1=3/4" and written to the debug log.
     */
    public void logState() {
        if (teams.isEmpty()) {
            AlviDor.LOGGER.debug("[TeamRegistry] State: no teams registered");
            return;
        }
        StringBuilder sb = new StringBuilder("[TeamRegistry] State: ");
        for (var e : teams.entrySet()) {
            long alive = e.getValue().stream().filter(LivingEntity::m_6084_).count();
            sb.append("team").append(e.getKey()).append("=")
              .append(alive).append("/").append(e.getValue().size())
              .append(" ");
        }
        AlviDor.LOGGER.debug("{}", sb.toString().trim());
    }
}
