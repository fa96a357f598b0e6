/*
 * Runs game tests that start a drifter agent with a rolled patrol at one town, send it on a land
 * route to a second town, and step it every tick while the chunks around the lead body stay
 * forced. run attaches a per-tick stepper and a pass check, and both share one State. step builds
 * the agent and route, materializes the bodies, runs the lead step once per second, and judges
 * arrival against the paper time. stepUnstick reuses step to get a march, builds a wall across it
 * before the bodies appear, and passes once the lead is past it. Every exit path goes through
 * finish, which undoes the near hold, the bodies and every forced chunk.
 */
package com.alvidor.gametest;

import com.alvidor.alife.Bodies;
import com.alvidor.alife.Column;
import com.alvidor.alife.Routes;
import com.alvidor.alife.Trips;
import com.alvidor.alife.WorldSim;
import com.alvidor.alife.agent.Agent;
import com.alvidor.alife.agent.March;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.lod.AiLodBudget;
import com.alvidor.factions.FactionId;
import com.alvidor.util.LoadedChunks;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests that follow a band of bodies on a march between two towns 700–1400 blocks apart.
 * The log of each run is written to {@code trip_bodies.txt} or {@code trip_unstick.txt}.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class TripBodiesGameTest {

    /**
     * Bounds on the ratio of ticks the bodies took to the paper ticks for the same stretch. With
     * 1000 s on paper, 1200 s gives 1.20 and passes, while 1300 s gives 1.30 and fails.
     */
    private static final double MIN_RATIO = 0.80, MAX_RATIO = 1.25;
    /**
     * Compared with State.maxOff, the largest value seek returns for the lead, which is sampled
     * once per second.
     */
    private static final double MAX_OFF = 40.0;
    /**
     * Passed to Bodies.rollPatrol along with a Random seeded with 11, so every run rolls from the
     * same sequence.
     */
    private static final int KEEP = 4;
    /**
     * Distance ahead on the march where the wall's centre goes. A point 4 blocks further on gives
     * the march direction there.
     */
    private static final double WALL_AT = 60.0;
    /**
     * The wall runs from -WALL_HALF to +WALL_HALF along its line, so it is 97 columns wide, as
     * logged.
     */
    private static final int WALL_HALF = 48;
    /**
     * Columns are filled for dy from -1 to WALL_H-1, which is 8 blocks with the top at surface
     * height plus 6.
     */
    private static final int WALL_H = 7;

    /**
     * Runs the trip within a 24000-tick limit.
     */
    @GameTest(m_177046_ = "gametest_platform", m_177042_ = 24000, m_177043_ = "trip_follow")
    public static void tripBodiesFollowRoute(GameTestHelper h) {
        State st = new State();
        // Must match the annotation's limit, so that run's own timeout releases everything one
        // tick before the framework would end the test.
        st.limit = 24000;
        run(h, st, "trip_bodies.txt", () -> step(h, h.m_177100_(), st));
    }

    /**
     * Runs the stepper every tick and passes once it is done; on failure releases everything and writes the log.
     */
    private static void run(GameTestHelper h, State st, String file, Runnable stepper) {
        // The level is captured once so the callbacks can pass it to finish.
        net.minecraft.server.level.ServerLevel level = h.m_177100_();
        // Paired with testNearRelease in finish. A run that never reached finish would leave the
        // hold in place.
        AiLodBudget.testNearHold();
        // This callback counts ticks, so it runs the timeout check before each step.
        h.m_177423_(() -> {
            // On the last ticks before the time limit, everything is released and the log written.
            if (++st.ticks >= st.limit - 1 && !st.done && st.fail == null) {
                // With a limit of 24000, this fires when ticks reaches 23999. The guard on fail
                // keeps it from firing twice.
                st.fail = "время вышло";
                finish(level, st); report(st, file);
                return;
            }
            // Assertion failures propagate unchanged. Any other runtime exception becomes st.fail,
            // and the pass check below then releases everything, writes the log and fails.
            try { stepper.run(); }
            catch (GameTestAssertException e) { throw e; }
            catch (RuntimeException e) { st.fail = "упал: " + e; }
        });
        // Fails with a wait message until done is set. Calling finish again is harmless because of
        // the released flag.
        h.m_177361_(() -> {
            if (st.fail != null) { finish(level, st); report(st, file); throw new GameTestAssertException(st.fail); }
            if (!st.done) throw new GameTestAssertException("идут");
        });
    }

    /**
     * Mutable progress of one run, shared by the tick callback and the pass check.
     */
    private static final class State {
        Agent a;
        CitySites.City from, to;
        /**
         * t0 stays -1 until the bodies materialize. eta is the paper ticks for the route left
         * after the start skip. lastLog starts at -1, so the first status line comes once the
         * world time reaches 399.
         */
        long t0 = -1, eta, lastLog = -1;
        /**
         * blocked counts the once-per-second samples with the lead blocked. reroutes counts the
         * changes of a.rerouting from false to true.
         */
        double maxOff; int blocked, reroutes; boolean wasRerouting, done;
        boolean released; // the near hold and all forced chunks have been released
        long limit, ticks;  // the test's tick limit and the ticks run so far
        boolean built;
        long lastSkip = Long.MIN_VALUE;      // the last skippedAt already logged
        boolean wallSet; final Set<ChunkPos> wallChunks = new HashSet<>();
        String fail;
        final Set<ChunkPos> forced = new HashSet<>();   // chunks forced around the lead
        final List<String> log = new ArrayList<>();
        /**
         * seen keeps every body ever observed, while gone holds the ids already logged as missing,
         * so each loss is logged once.
         */
        final List<KenshiMobBase> seen = new ArrayList<>();
        final Set<Integer> gone = new HashSet<>();
    }

    /**
     * Moves one phase per call through agent creation, route building and materializing, returning
     * after each. The main part runs only once all three exist.
     */
    private static void step(@Nullable GameTestHelper h, ServerLevel level, State st) {
        if (st.done || st.fail != null) return;
        long now = level.m_46467_();

        if (st.a == null) {
            // Nothing can start until the route grid and tdf exist, so this waits on later ticks.
            if (Routes.grid(level) == null || WorldSim.tdf() == null) return;
            pickPair(level, st);
            if (st.fail != null) return;
            Agent a = new Agent(UUID.randomUUID(), Agent.Kind.DRIFTER, WorldFaction.WILDERNESS,
                    FactionId.HOLY_NATION, "", true,
                    st.from.cx(), st.from.cz(), st.from.cx(), st.from.cz(),
                    Bodies.rollPatrol(FactionId.HOLY_NATION, KEEP, new Random(11L)));
            // Sets the destination that later code reads back as destX and destZ.
            a.travelTo("", st.to.cx(), st.to.cz(), false);
            st.a = a;
            return;
        }
        Agent a = st.a;

        if (a.march == null) {                        // route not built yet
            a.march = Routes.between(level, a.x, a.z, a.destX, a.destZ);
            if (a.march == null) return;              // no route yet, try again on a later tick
            // Starts the march past the town's edge. With a radius of 60, the bodies start 80
            // blocks along the route.
            a.march.skip(st.from.radius() + 20);
            a.x = a.march.x(); a.z = a.march.z();
            keepChunks(level, st, a.x, a.z);          // pin the chunks around the start before materializing
            return;
        }
        if (!a.materialized) {                        // materializing may take a few ticks while chunks load
            keepChunks(level, st, a.x, a.z);
            Column.materialize(level, a);
            if (!a.materialized) return;
            st.t0 = now;
            // The March is restored at the current segment and position, so eta covers only the
            // route left after the skip. Dividing by 20 turns ticks into seconds for the log.
            st.eta = March.restore(a.march.xs(), a.march.zs(), a.march.mult(), a.march.seg(), a.march.along()).etaTicks();
            st.log.add(String.format(Locale.ROOT, "%s → %s: %.0f бл. по маршруту, бумага %d с, тел %d",
                    st.from.name(), st.to.name(), a.march.remaining(), st.eta / 20, Column.bodies(level, a).size()));
            return;
        }

        List<KenshiMobBase> live = Column.bodies(level, a);
        // A body counts as gone when it was seen before but is missing from the current list. Its
        // state and chunk loading are logged for diagnosis.
        for (KenshiMobBase m : st.seen) if (!live.contains(m) && st.gone.add(m.m_19879_())) {
            st.log.add(String.format(Locale.ROOT,
                    "%5d с: пропало тело %s у %.0f,%.0f,%.0f — удалено %s, живо %s, удар %s, чанк загружен %s",
                    (now - st.t0) / 20, m.m_7755_().getString(),
                    m.m_20185_(), m.m_20186_(), m.m_20189_(), m.m_146911_(), m.m_6084_(),
                    m.m_21225_() == null ? "нет" : m.m_21225_().m_19385_(),
                    LoadedChunks.column(level, m.m_146903_(), m.m_146907_())));
        }
        for (KenshiMobBase m : live) if (!st.seen.contains(m)) st.seen.add(m);
        // With no bodies left the trip cannot go on, so the run fails at once.
        if (live.isEmpty()) {
            st.fail = "тела пропали";
            finish(level, st); report(st); return;
        }
        // The first body in the list is treated as the lead, and the chunk window follows it.
        KenshiMobBase lead = live.get(0);
        keepChunks(level, st, lead.m_20185_(), lead.m_20189_());

        // Runs once per 20 ticks, counted from t0.
        if ((now - st.t0) % 20 == 0) {
            if (lead.locomotion.isBlocked()) st.blocked++;
            Trips.leadForStand(level, a, now);   // the same lead step the live simulation runs
            if (a.rerouting && !st.wasRerouting) st.reroutes++;
            st.wasRerouting = a.rerouting;
            // A fresh March from segment 0 leaves the progress of a.march untouched. What seek
            // returns for the lead is kept as the running maximum that is checked against MAX_OFF.
            March probe = March.restore(a.march.xs(), a.march.zs(), a.march.mult(), 0, 0);
            st.maxOff = Math.max(st.maxOff, probe.seek(lead.m_20185_(), lead.m_20189_(), Double.MAX_VALUE));
        }
        // Writes a status line every 400 ticks. Per-body detail is written only during the first
        // 1200 ticks after materializing.
        if (now - st.lastLog >= 400) {
            st.lastLog = now;
            if (now - st.t0 <= 20 * 60) for (KenshiMobBase m : live) {
                StringBuilder g = new StringBuilder();
                // For each entry of f_21345_, appends its class name and the number from m_26012_.
                m.f_21345_.m_25386_().forEach(w -> g.append(w.m_26015_().getClass().getSimpleName())
                        .append('(').append(w.m_26012_()).append(") "));
                st.log.add(String.format(Locale.ROOT,
                        "        %s id %d у %.0f,%.0f: роль %s, группа %d, цель %s, головы: %s| %s",
                        m.m_7755_().getString(), m.m_19879_(),
                        m.m_20185_(), m.m_20189_(), m.brain().role(), m.brain().patrolGroupId(),
                        m.m_5448_() == null ? "нет" : m.m_5448_().m_7755_().getString(), g,
                        m.locomotion.describe()));
            }
            st.log.add(String.format(Locale.ROOT, "%5d с: тел %d, ведущий %.0f,%.0f, осталось %.0f бл., %s | %s",
                    (now - st.t0) / 20, live.size(), lead.m_20185_(), lead.m_20189_(),
                    a.march.remaining(), a.intent, lead.locomotion.describe()));
        }

        double dx = lead.m_20185_() - a.destX, dz = lead.m_20189_() - a.destZ;
        // The band has arrived once the lead is within radius + 30 of the destination. With a
        // radius of 50, that is 80 blocks.
        if (Math.hypot(dx, dz) > st.to.radius() + 30) {
            // Gives up after twice eta plus 1200 ticks, so an eta of 6000 allows 13200 ticks. The
            // pass check then sees fail with everything already released.
            if (now - st.t0 > st.eta * 2 + 20 * 60) {
                st.log.add("не дошли за двойное бумажное время");
                finish(level, st); report(st);
                st.fail = "не дошли: осталось " + (int) a.march.remaining() + " бл., " + a.intent;
            }
            return;
        }

        // paper is eta at the start minus the paper time still left, so it is the paper time for
        // the stretch actually walked. For example, 12000 − 400 = 11600, and taking 12760 gives a
        // ratio of 1.10. Math.max avoids a division by zero.
        long took = now - st.t0, paper = st.eta - a.march.etaTicks();
        double ratio = took / (double) Math.max(1, paper);
        st.log.add(String.format(Locale.ROOT,
                "дошли за %d с (бумага на тот же путь %d с) — тела/бумага %.2f; отход от маршрута до %.0f бл.; "
                        + "затупов %d, маршрут заново %d",
                took / 20, paper / 20, ratio, st.maxOff, st.blocked, st.reroutes));
        finish(level, st); report(st);
        // The ratio is checked before the offset, so only the first breach is reported.
        if (ratio < MIN_RATIO || ratio > MAX_RATIO)
            st.fail = String.format(Locale.ROOT, "тела/бумага %.2f вне %.2f–%.2f", ratio, MIN_RATIO, MAX_RATIO);
        else if (st.maxOff > MAX_OFF)
            st.fail = String.format(Locale.ROOT, "ведущий уходил от маршрута на %.0f бл.", st.maxOff);
        // done is set only when neither check failed, which lets the pass check succeed.
        st.done = st.fail == null;
    }

    /** First pair of towns, nearest the world origin first, 700–1400 blocks apart and reachable by land. */
    private static void pickPair(ServerLevel level, State st) {
        List<CitySites.City> towns = new ArrayList<>();
        for (CitySites.City c : CitySites.named(level.m_7328_(), WorldSim.tdf())) if (c.town()) towns.add(c);
        // Towns nearest the world origin come first, which fixes the order in which pairs are
        // tried.
        towns.sort(Comparator.comparingDouble(c -> Math.hypot(c.cx(), c.cz())));
        // Every ordered pair is tried, so each pair of towns is tried in both directions. The
        // cheap distance filter runs before the reachability test.
        for (CitySites.City a : towns) for (CitySites.City b : towns) {
            double d = Math.hypot(a.cx() - b.cx(), a.cz() - b.cz());
            if (a == b || d < 700 || d > 1400) continue;
            if (!Routes.reachable(level, a.cx(), a.cz(), b.cx(), b.cz())) continue;
            st.from = a; st.to = b;
            return;
        }
        st.fail = "нет пары городов 700–1400 бл. с путём по суше";
    }

    /** Forces the 9x9 chunks around the given point and releases the ones forced earlier that are no longer around it. */
    private static void keepChunks(ServerLevel level, State st, double x, double z) {
        // Flooring before the shift rounds negative coordinates down. x = -1.5 floors to -2, which
        // is chunk -1.
        net.minecraft.world.level.ChunkPos c = new net.minecraft.world.level.ChunkPos(
                (int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
        Set<net.minecraft.world.level.ChunkPos> want = new HashSet<>();
        for (int i = -4; i <= 4; i++) for (int j = -4; j <= 4; j++)
            want.add(new net.minecraft.world.level.ChunkPos(c.f_45578_ + i, c.f_45579_ + j));
        // Only chunks new to the set are forced, so chunks already in the window are not forced
        // again every tick.
        for (net.minecraft.world.level.ChunkPos p : want)
            if (st.forced.add(p)) level.m_8602_(p.f_45578_, p.f_45579_, true);
        // Chunks that have left the window are unforced and dropped from the set in one pass.
        st.forced.removeIf(p -> {
            if (want.contains(p)) return false;
            level.m_8602_(p.f_45578_, p.f_45579_, false);
            return true;
        });
    }

    private static void finish(ServerLevel level, State st) {
        // Both the check and the step paths may call this, and the released flag lets only the
        // first call act.
        if (st.released) return;            // only once
        st.released = true;
        AiLodBudget.testNearRelease();
        // Only materialized bodies are removed. Before materialization there are no bodies to take
        // down.
        if (st.a != null && st.a.materialized) Column.dematerialize(level, st.a);
        for (net.minecraft.world.level.ChunkPos p : st.forced) level.m_8602_(p.f_45578_, p.f_45579_, false);
        st.forced.clear();
        for (net.minecraft.world.level.ChunkPos p : st.wallChunks) level.m_8602_(p.f_45578_, p.f_45579_, false);
        st.wallChunks.clear();
    }

    private static void report(State st) { report(st, "trip_bodies.txt"); }

    private static void report(State st, String file) {
        // The file path is relative to the working directory, and write errors are dropped.
        try { Files.write(Path.of(file), st.log); } catch (IOException ignored) {}
    }

    // ================= unstick =================

    @GameTest(m_177046_ = "gametest_platform", m_177042_ = 12000, m_177043_ = "trip_unstick")
    public static void tripBodiesUnstick(GameTestHelper h) {
        State st = new State();
        // Must match the annotation's limit of 12000 ticks.
        st.limit = 12000;
        // the wall line, set ahead on the march:
        // {x of a point on it, z of a point on it, unit direction along the wall x, z}
        double[] wall = new double[4];
        // The wall array is captured by the lambda, so it keeps the wall line from one tick to the
        // next.
        run(h, st, "trip_unstick.txt", () -> stepUnstick(h.m_177100_(), st, wall));
    }

    /**
     * Blocks the march with a wall across it.
     * Success is the lead getting past the wall.
     */
    private static void stepUnstick(ServerLevel level, State st, double[] wall) {
        if (st.done || st.fail != null) return;
        long now = level.m_46467_();

        // Setup runs until the march exists and the bodies are materialized.
        if (st.a == null || st.a.march == null || !st.a.materialized) {
            // Once the march exists but before the bodies are materialized, place the wall across it
            if (st.a != null && st.a.march != null && !st.a.materialized && st.t0 < 0 && !st.wallSet) {
                double[] p = st.a.march.pointAhead(WALL_AT);
                double[] q = st.a.march.pointAhead(WALL_AT + 4);
                // Rotating the march direction (dx, dz) to (-dz, dx) gives the wall's direction.
                // For a march heading +x, dx is 4 and dz is 0, so the wall runs along z.
                double dx = q[0] - p[0], dz = q[1] - p[1], l = Math.hypot(dx, dz);
                wall[0] = p[0]; wall[1] = p[1];
                wall[2] = -dz / l; wall[3] = dx / l;
                st.wallSet = true;
            }
            if (st.wallSet && !st.built) {
                // Returning here also skips step, which keeps the bodies from materializing before
                // the wall stands.
                if (!buildWall(level, st, wall)) return;   // chunks load across ticks, don't half build
                st.built = true;
                st.log.add(String.format(Locale.ROOT, "стена у %.0f,%.0f поперёк маршрута, %d бл. шириной",
                        wall[0], wall[1], WALL_HALF * 2 + 1));
            }
            // step until the march exists, and after that only once the wall stands
            if (st.a == null || st.a.march == null || st.built || !st.wallSet) step(null, level, st);
            return;
        }
        Agent a = st.a;

        List<KenshiMobBase> live = Column.bodies(level, a);
        // The run fails without calling finish here. run's pass check releases everything when it
        // sees fail.
        if (live.isEmpty()) { st.fail = "тела пропали"; return; }
        KenshiMobBase lead = live.get(0);
        keepChunks(level, st, lead.m_20185_(), lead.m_20189_());

        if ((now - st.t0) % 20 == 0) {
            Trips.leadForStand(level, a, now);
            // Each new reroute is logged with the current count of sticking cells.
            if (a.rerouting && !st.wasRerouting) {
                st.reroutes++;
                st.log.add(String.format(Locale.ROOT, "%5d с: маршрут заново, меток «застревают» %d",
                        (now - st.t0) / 20, badCells(level)));
            }
            st.wasRerouting = a.rerouting;
            // Each new skippedAt value is logged once. Long.MIN_VALUE means no skip has happened
            // yet.
            if (a.skippedAt != Long.MIN_VALUE && a.skippedAt != st.lastSkip) {
                st.lastSkip = a.skippedAt;
                st.log.add(String.format(Locale.ROOT,
                        "%5d с: ведущий упёрся у %.0f,%.0f — перескок вешки",
                        (now - st.t0) / 20, lead.m_20185_(), lead.m_20189_()));
            }
        }
        // Every 400 ticks, logs the lead's position, the block under it, and whether it is
        // blocked.
        if (now - st.lastLog >= 400) {
            st.lastLog = now;
            st.log.add(String.format(Locale.ROOT,
                    "%5d с: ведущий %.0f,%.0f,%.0f на %s, упёрся %s, %s | %s",
                    (now - st.t0) / 20, lead.m_20185_(), lead.m_20186_(), lead.m_20189_(),
                    level.m_8055_(lead.m_20183_().m_7495_()).m_60734_().m_49954_().getString(),
                    lead.locomotion.isBlocked(), a.intent, lead.locomotion.describe()));
        }

        // how far the lead is past the wall line, measured along the march direction
        double ahead = (lead.m_20185_() - wall[0]) * wall[3] - (lead.m_20189_() - wall[1]) * wall[2];
        // The lead must be 20 blocks past the wall line. For a march along +x, ahead is x minus
        // the wall's x.
        if (ahead > 20) {
            st.log.add(String.format(Locale.ROOT,
                    "обошли стену за %d с; перескоков/маршрутов заново: %s/%d, меток %d",
                    (now - st.t0) / 20, st.lastSkip == Long.MIN_VALUE ? "0" : "≥1", st.reroutes,
                    badCells(level)));
            finish(level, st); report(st, "trip_unstick.txt");
            st.done = true;
        } else if (now - st.t0 > 20 * 60 * 15 / 2) {   // 7.5 min
            st.fail = "не обошли стену за 7.5 мин: " + a.intent;
        }
    }

    /** Number of cells marked as sticking, parsed from the route summary. */
    private static int badCells(ServerLevel level) {
        String s = String.join(" ", Routes.summary(level));
        // When the summary lacks the marker, replaceAll returns the whole text and parseInt
        // throws. run turns that exception into a test failure.
        return Integer.parseInt(s.replaceAll("(?s).*«застревают» ([0-9]+).*", "$1"));
    }

    /**
     * Wall across the march, two blocks deep, from one block below the surface upward.
     * Forces the chunks under it first and returns false until they are all loaded.
     */
    private static boolean buildWall(ServerLevel level, State st, double[] w) {
        java.util.Set<net.minecraft.world.level.ChunkPos> need = new HashSet<>();
        // Collects the chunks of each column along the wall's centre line.
        for (int k = -WALL_HALF; k <= WALL_HALF; k++) {
            int x = (int) Math.floor(w[0] + w[2] * k), z = (int) Math.floor(w[1] + w[3] * k);
            need.add(new net.minecraft.world.level.ChunkPos(x >> 4, z >> 4));
        }
        boolean ready = true;
        for (net.minecraft.world.level.ChunkPos c : need) {
            // Each chunk is forced once and recorded in wallChunks, so finish can unforce it
            // later.
            if (st.wallChunks.add(c)) level.m_8602_(c.f_45578_, c.f_45579_, true);
            // If any column is not yet loaded, the build is put off to a later tick, and the
            // chunks forced so far stay forced.
            if (!LoadedChunks.column(level, c.m_151390_(), c.m_151393_())) ready = false;
        }
        if (!ready) return false;
        // t steps along the march direction (wall[3], -wall[2]), which makes the wall two blocks
        // deep.
        for (int k = -WALL_HALF; k <= WALL_HALF; k++) for (int t = 0; t < 2; t++) {   // two blocks deep
            int x = (int) Math.floor(w[0] + w[2] * k + w[3] * t), z = (int) Math.floor(w[1] + w[3] * k - w[2] * t);
            // Each column's height is read separately, so the wall follows the terrain.
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            for (int dy = -1; dy < WALL_H; dy++)   // from one block below the surface up
                level.m_7731_(new BlockPos(x, y + dy, z), Blocks.f_50752_.m_49966_(), 2);
        }
        return true;
    }
}
