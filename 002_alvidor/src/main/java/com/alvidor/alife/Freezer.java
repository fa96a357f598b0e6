package com.alvidor.alife;

import com.alvidor.alife.agent.Agent;
import com.alvidor.alife.agent.FreezeMath;
import com.alvidor.alife.agent.Member;
import com.alvidor.combat.Woundedness;
import com.alvidor.world.FrozenWorldConfig;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Freezes agents far from every player and wakes them when a player comes near.
 *
 * <ul>
 *   <li>Ambient agents ({@code TripKind.freezes == true}) freeze when farther than wake + hysteresis
 *       from every observer, and wake within the wake distance.</li>
 *   <li>Other agents never freeze and keep going in time.</li>
 * </ul>
 *
 * On wake the time spent frozen is paid out: a permadeath toll ({@link FreezeMath#toll}), healing,
 * and a catch-up walk for patrols and marching agents. With {@code FrozenWorldConfig.freezeAmbient()}
 * off, every frozen agent is woken.
 */
final class Freezer {

    /** Side of a square of the frozen-agent index, blocks. */
    static final int SQUARE = 256;

    /** Ticks for a full heal. */
    static final long HEAL_FULL_TICKS = 12_000L;

    /** Step budget for a patrol's catch-up walk on wake. */
    static final int MAX_REPLAY_STEPS = 64;

    /** Interval after which the index is rebuilt from the agent list. */
    private static final long REBUILD_TICKS = 30 * 20L; // 30 sec

    private Freezer() {}

    /** Uniform square grid of the frozen agents, built from the {@link Agent#frozen} flags, plus
     * counters for the console status. */
    static final class Index {

        final Long2ObjectOpenHashMap<List<Agent>> squares = new Long2ObjectOpenHashMap<>();
        /**
         * Long.MIN_VALUE means "never built" and forces a rebuild on the first tick.
         */
        long builtAt = Long.MIN_VALUE;

        /**
         * count is the number of agents in squares. froze, woke and tolled are totals since start
         * and survive rebuilds.
         */
        int count;
        long froze;
        long woke;
        long tolled;

        void add(Agent a) {
            // An agent is filed under its position at freeze time. remove() looks it up by its
            // current position, so x and z must not change while it is indexed.
            squares.computeIfAbsent(Freezer.key(a.x, a.z), k -> new ArrayList<>(4)).add(a);
            count++;
        }

        void remove(Agent a) {
            List<Agent> l = squares.get(Freezer.key(a.x, a.z));
            // count drops only if the agent was actually listed. Empty squares are removed from
            // the map.
            if (l != null && l.remove(a)) {
                count--;
                if (l.isEmpty()) {
                    squares.remove(Freezer.key(a.x, a.z));
                }
            }
        }

        /** Rebuild from scratch. */
        void rebuild(List<Agent> agents, long now) {
            squares.clear();
            count = 0;
            for (Agent a : agents) {
                if (a.frozen) {
                    add(a);
                }
            }
            builtAt = now;
        }
    }

    static long key(double x, double z) {
        long sx = Math.floorDiv((long) Math.floor(x), SQUARE);
        long sz = Math.floorDiv((long) Math.floor(z), SQUARE);
        // The wake pass recomputes this key inline, so the two formulas must stay identical.
        return (sx << 32) ^ (sz & 0xFFFFFFFFL);
    }

    /** One freeze/wake pass. */
    static void tick(ServerLevel level, WorldSim sim, long now) {
        Index idx = sim.frozenIndex;

        // Master switch off: everything that was frozen wakes.
        if (!FrozenWorldConfig.freezeAmbient()) {
            // The flags are checked directly when the index was never built, since agents may
            // already carry frozen before the first build.
            if (idx.count > 0 || idx.builtAt == Long.MIN_VALUE) {
                for (Agent a : new ArrayList<>(sim.agents())) {
                    if (a.frozen) {
                        wake(level, sim, a, now);
                    }
                }
            }
            // While freezing is off the index is rebuilt every tick, so it stays empty and
            // current.
            idx.rebuild(sim.agents(), now);
            return;
        }

        // Every 600 ticks the index is resynced with the frozen flags, dropping agents that left
        // the simulation while frozen.
        if (idx.builtAt == Long.MIN_VALUE || now - idx.builtAt >= REBUILD_TICKS) {
            idx.rebuild(sim.agents(), now);
        }

        List<double[]> players = observers(level);  // {x,z}

        // Freeze pass: ambient agents that aren't materialized or empty and are farther than
        // wake + hysteresis from every observer (horizontal distance).
        double wake = FrozenWorldConfig.wake();
        // Agents freeze beyond wake + hysteresis and wake within wake; between the two they keep
        // their state. With wake 128 and hysteresis 32, they freeze past 160 and wake inside 128.
        double sleep = wake + FrozenWorldConfig.sleepHyst();
        double sleep2 = sleep * sleep;
        for (Agent a : sim.agents()) {
            if (a.frozen || a.materialized || a.members() <= 0) {
                continue;
            }
            if (!TripKind.of(a).freezes) {
                continue;
            }
            // With no observers nearestSq is Double.MAX_VALUE, so every eligible ambient agent
            // freezes.
            if (nearestSq(players, a.x, a.z) > sleep2) {
                a.frozen = true;
                a.frozenAt = now;
                idx.add(a);
                idx.froze++;
            }
        }

        // Wake pass: frozen agents within the wake distance of any observer, found through the
        // squares around each observer.
        if (idx.count == 0 || players.isEmpty()) {
            return;
        }
        // A ring of ceil(wake / 256) squares covers the wake radius: wake 300 gives ring 2, a 5×5
        // block.
        int ring = (int) Math.ceil(wake / SQUARE);
        double wake2 = wake * wake;
        List<Agent> due = new ArrayList<>();
        for (double[] p : players) {
            long sx = Math.floorDiv((long) Math.floor(p[0]), SQUARE);
            long sz = Math.floorDiv((long) Math.floor(p[1]), SQUARE);
            for (long dx = -ring; dx <= ring; dx++) {
                for (long dz = -ring; dz <= ring; dz++) {
                    long k = ((sx + dx) << 32) ^ ((sz + dz) & 0xFFFFFFFFL);
                    List<Agent> l = idx.squares.get(k);
                    if (l == null) {
                        continue;
                    }
                    for (Agent a : l) {
                        double ax = a.x - p[0];
                        double az = a.z - p[1];
                        // An agent near several players is queued once.
                        if (ax * ax + az * az <= wake2 && !due.contains(a)) {
                            due.add(a);
                        }
                    }
                }
            }
        }
        // Waking happens after the scan because wake() removes agents from the square lists being
        // iterated.
        for (Agent a : due) {
            wake(level, sim, a, now);
        }
    }

    /** Unfreezes an agent: removes it from the index and, if it is still in the simulation, pays the
     * permadeath toll for the time away, heals its members, shifts its arrival time and walks a
     * patrol's circuit or a march for the catch-up ticks. */
    static void wake(ServerLevel level, WorldSim sim, Agent a, long now) {
        Index idx = sim.frozenIndex;
        // The agent is removed before anything moves it, while x and z still match its index key.
        idx.remove(a);

        // the agent may already be gone from the simulation
        boolean present = sim.agents().contains(a);
        // A negative frozenAt means no known freeze time, so nothing is paid out. The max guards
        // against a clock behind frozenAt.
        long away = a.frozenAt >= 0 ? Math.max(0L, now - a.frozenAt) : 0L;
        // The seed depends on the id and freeze time, so a given freeze always rolls the same. It
        // is taken before frozenAt is reset.
        Random rng = new Random(a.id.getMostSignificantBits() ^ (a.frozenAt * 0x9E3779B97F4A7C15L));

        a.frozen = false;
        a.frozenAt = -1L;
        // A gone or empty agent only has its flags cleared.
        if (!present || a.members() <= 0) {
            return;
        }
        idx.woke++;

        TripKind kind = TripKind.of(a);

        // The first random draw is for the walk and the second for the toll. Swapping them changes
        // the outcome for a given seed.
        long walked = FreezeMath.walkedTicks(away, FrozenWorldConfig.catchupTicks(), rng.nextDouble());
        int lost = payToll(sim, a, FreezeMath.toll(a.members(), away,
                FrozenWorldConfig.lossesPerHour(), kind.tollMult, rng.nextDouble()));
        if (lost > 0) {
            idx.tolled += lost;
        }

        heal(a, away);

        // the time away that isn't walked is added to the arrival time
        if (a.arrivedAtTick >= 0) {
            // For example, away 10000 with 3000 walked pushes the arrival time back by 7000.
            a.arrivedAtTick += away - walked;
        }

        if (walked > 0) {
            if (kind.route == TripKind.Route.CIRCUIT) {
                KenshiTerrainDensityFunction tdf = WorldSim.tdf();
                if (tdf != null) {
                    // The walk is capped at 64 steps. Without a density function nothing is
                    // walked, yet lastStepTick is still set below.
                    AgentSystem.walkPatrol(level, tdf, a, walked, MAX_REPLAY_STEPS);
                }
            } else if (a.march != null && !a.arrived()) {
                Trips.tick(level, sim, a, walked, now);
            }
        }
        // the catch-up is done, so the elapsed time must not be stepped again
        a.lastStepTick = now;

        sim.m_77762_();
    }

    /** Removes up to {@code n} members from the agent's roster and pool; returns how many were removed. */
    static int payToll(WorldSim sim, Agent a, int n) {
        // applyToll may remove fewer than n, so the pool shrinks by the amount actually removed.
        int removed = FreezeMath.applyToll(a.roster, n);
        Column.losePool(sim, a, removed);
        return removed;
    }

    /** Heals every member without a live body for the time away, limb by limb where limbs are known. */
    static void heal(Agent a, long away) {
        if (away <= 0) {
            return;
        }
        List<Member> all = new ArrayList<>(a.roster.size());
        boolean changed = false;
        for (Member m : a.roster.view()) {
            // Members with a live body are kept as they are, and so are members at full condition
            // with no limb data.
            if (m.body() != null || (m.condition() >= 1f && m.limbs() == null)) {
                all.add(m);
                continue;
            }
            // The limb array is cloned so the old member's array is left unchanged.
            float[] w = m.limbs() == null ? null : m.limbs().clone();
            if (w != null) {
                for (int i = 0; i < w.length; i++) {
                    w[i] = FreezeMath.heal(w[i], away, Freezer.HEAL_FULL_TICKS);
                }
            }
            // When limbs are known, condition is derived from the healed limbs rather than healed
            // on its own.
            float c = w != null ? Woundedness.conditionOf(w)
                    : FreezeMath.heal(m.condition(), away, Freezer.HEAL_FULL_TICKS);
            all.add(new Member(m.race(), m.skill(), m.rank(), c, null, w));
            changed = true;
        }
        // The roster is replaced only if some member was rebuilt.
        if (changed) {
            a.roster.replaceWith(all);
        }
    }

    /** Horizontal coordinates of all living non-spectator players. */
    private static List<double[]> observers(ServerLevel level) {
        List<double[]> out = new ArrayList<>(level.m_6907_().size());
        for (ServerPlayer p : level.m_6907_()) {
            if (!p.m_5833_() && p.m_6084_()) {
                out.add(new double[]{p.m_20185_(), p.m_20189_()});
            }
        }
        return out;
    }

    private static double nearestSq(List<double[]> players, double x, double z) {
        // With no players this stays Double.MAX_VALUE, which always counts as out of range.
        double best = Double.MAX_VALUE;
        for (double[] p : players) {
            double dx = p[0] - x;
            double dz = p[1] - z;
            best = Math.min(best, dx * dx + dz * dz);
        }
        return best;
    }

    /** Console status of the freezer, with counts per agent kind. */
    static String status(WorldSim sim) {
        int frozenA = 0;
        int ambient = 0;
        int consequential = 0;
        EnumMap<Agent.Kind, int[]> byKind = new EnumMap<>(Agent.Kind.class);
        for (Agent a : sim.agents()) {
            // Each kind maps to {total, frozen}.
            int[] v = byKind.computeIfAbsent(a.kind, k -> new int[2]);
            v[0]++;
            if (a.frozen) {
                v[1]++;
                frozenA++;
            }
            if (TripKind.of(a).freezes) {
                ambient++;
            } else {
                consequential++;
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Заморозка ").append(FrozenWorldConfig.freezeAmbient() ? "включена" : "выключена")
                .append(" (wake ").append(FrozenWorldConfig.wake()).append(" + ")
                .append(FrozenWorldConfig.sleepHyst()).append("): антураж (A) ")
                .append(frozenA).append("/").append(ambient).append(" заморожено, последствия (B) ")
                .append(consequential).append(" идут по времени.");
        sb.append(" По видам (всего/замёрзло):");
        byKind.forEach((k, c) -> sb.append(' ').append(k.name().toLowerCase(Locale.ROOT))
                .append(' ').append(c[0]).append('/').append(c[1]));
        Index idx = sim.frozenIndex;
        sb.append(". С запуска: заснули ").append(idx.froze)
                .append(", проснулись ").append(idx.woke)
                .append(", пошлина дороги ").append(idx.tolled).append(" чел.");
        return sb.toString();
    }
}
