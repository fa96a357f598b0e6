package com.alvidor.war;

import com.alvidor.alife.Routes;
import com.alvidor.alife.agent.March;
import com.alvidor.war.siege.SiegeStages;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

/**
 * Stage handlers and transitions of a campaign.
 * <p>
 * The handler of a stage depends on the campaign's kind, not on who runs it.
 */
public final class Stages {
    /** ticks into a stage to wait for a route before going straight */
    static final long ROUTE_WAIT = 200L;
    /** how much longer than a straight line a road may take */
    private static final double ROAD_SLACK = 6.0;

    private Stages() {
    }

    /** handlers are shared by all campaigns; campaign state lives in Campaign */
    private static final Map<Stage, StageHandler> TABLE = new EnumMap<>(Stage.class);
    /* MARCH handlers of scouts and intercepts */
    private static final StageHandler PURSUIT;
    private static final StageHandler CHASE;

    static {
        TABLE.put(Stage.MUSTER, new Muster.Gather());
        TABLE.put(Stage.MARCH, new Road(false));
        TABLE.put(Stage.MEET, new Meet.Stand());
        TABLE.put(Stage.DEAL, new Pass(Stage.DEAL));
        TABLE.put(Stage.APPROACH, new SiegeStages.Approach());
        TABLE.put(Stage.CAMP, new SiegeStages.Build());
        TABLE.put(Stage.BOMBARD, new SiegeStages.Bombard());
        TABLE.put(Stage.ASSAULT, new SiegeStages.Storm());
        TABLE.put(Stage.OUTCOME, new SiegeStages.Outcome());
        TABLE.put(Stage.WITHDRAW, new SiegeStages.Retreat());
        TABLE.put(Stage.HOMEWARD, new Road(true));
        TABLE.put(Stage.SETTLE, new Settle.AtHome());
        TABLE.put(Stage.CLOSED, new Closed());
        PURSUIT = new Scout.Pursuit();
        CHASE = new Intercept.Chase();
    }

    /** handler of stage s for the campaign's kind */
    static StageHandler of(Campaign c, Stage s) {
        // Caravans take every stage from CaravanStages, before the scout and intercept checks are
        // reached.
        if (c.kind == Campaign.Kind.CARAVAN) {
            return CaravanStages.of(s);
        }
        /* scouts and intercepts march their own way */
        if (s == Stage.MARCH && c.kind == Campaign.Kind.SCOUT) {
            return PURSUIT;
        }
        if (s == Stage.MARCH && c.kind == Campaign.Kind.INTERCEPT) {
            return CHASE;
        }
        return TABLE.get(s);
    }

    /** handler of stage s from the common table */
    static StageHandler of(Stage s) {
        return TABLE.get(s);
    }

    /* ------------------- pace ------------------- */

    /** travel pace of the band; a scout moves twice as fast */
    public static double pace(Campaign c) {
        // Only pace() doubles for scouts. speed() and the limits built on it use c.pace unscaled.
        return c.pace * (c.kind == Campaign.Kind.SCOUT ? 2.0 : 1.0);
    }

    /** blocks per tick at the band's pace */
    public static double speed(Campaign c) {
        // At pace 1.0 this is 0.12 blocks per tick, so the 2400-tick margin covers 288 blocks.
        return 0.12 * c.pace;
    }

    /* ------------------- transitions ------------------- */

    /** next stage of the regular flow */
    static Stage next(Campaign c, Stage s) {
        // Only raids go on to a siege. Other kinds stand at MEET and then withdraw, and DEAL goes
        // straight home.
        switch (s) {
            case MUSTER:
                return Stage.MARCH;

            case MARCH:
                return c.kind == Campaign.Kind.RAID ? Stage.APPROACH : Stage.MEET;

            case MEET:
                return c.kind == Campaign.Kind.RAID ? Stage.APPROACH : Stage.WITHDRAW;

            case DEAL:
                return Stage.HOMEWARD;

            case APPROACH:
                return Stage.CAMP;

            case CAMP:
                return Stage.BOMBARD;

            case BOMBARD:
                return Stage.ASSAULT;

            case ASSAULT:
                return Stage.OUTCOME;

            case OUTCOME:
                return Stage.WITHDRAW;

            case WITHDRAW:
                return Stage.HOMEWARD;

            case HOMEWARD:
                return Stage.SETTLE;

            case SETTLE:
            case CLOSED:
                return Stage.CLOSED;
        }
        // Reached only if Stage gains a constant that has no case above.
        throw new IncompatibleClassChangeError();
    }

    /**
     * Moves the band one tick toward (tx, tz) along a route.
     * <p>
     * True once the route ends or the band is within reach of the point.
     */
    static boolean travel(ServerLevel level, Campaign c, double tx, double tz,
                          double reach, long now, long dt) {
        // The route is built once and kept in c.march. Road.enter clears it, so each road builds a
        // fresh route.
        if (c.march == null) {
            March m = Routes.between(level, c.x, c.z, tx, tz);
            if (m == null) {
                /* no route yet: wait ROUTE_WAIT ticks into the stage, then go straight */
                if (now - c.stageSince() < Stages.ROUTE_WAIT) {
                    return false;
                }
                m = March.straight(c.x, c.z, tx, tz);
            }
            c.march = m;
        }
        // The tick is scaled by pace and rounded. With pace 0.4 and dt 1 it rounds to 0, and the
        // band does not move that tick.
        boolean end = c.march.advance(Math.round(dt * pace(c)), false);
        c.x = c.march.x();
        c.z = c.march.z();
        // Arrival is either the route running out or coming within reach, whichever happens first.
        return end || Math.hypot(c.x - tx, c.z - tz) <= reach;
    }

    /* ------------------- time limits ------------------- */

    /**
     * Tick limit of a chase: time to cover the gap to the target at the given pace,
     * times the slack, plus 2400 ticks.
     */
    static long chaseLimit(Campaign c, double pace, double slack) {
        double gap = Math.hypot(c.x - c.target.x(), c.z - c.target.z());
        // Example: gap 600, c.pace 1, pace 1, slack 1.5. 600 / 0.12 = 5000, times 1.5 = 7500, plus
        // 2400 = 9900 ticks.
        return (long) (gap / (speed(c) * pace) * slack) + 2400L;
    }

    /**
     * Tick limit of a road: straight-line travel time times {@link #ROAD_SLACK}, plus 2400 ticks.
     */
    static long roadLimit(Campaign c, double tx, double tz) {
        double len = Math.hypot(c.x - tx, c.z - tz);
        double straight = len / speed(c);
        // Example: 240 blocks at pace 1 is 2000 ticks straight. Times 6 gives 12000, plus 2400 =
        // 14400 ticks.
        return (long) (straight * ROAD_SLACK) + 2400L;
    }

    /**
     * Road toward the target (MARCH) or back to the origin (HOMEWARD).
     */
    static final class Road implements StageHandler {
        /** true: heading home to the origin */
        private final boolean home;

        Road(boolean home) {
            this.home = home;
        }

        private double tx(Campaign c) {
            return home ? c.origin.x() : c.target.x();
        }

        private double tz(Campaign c) {
            return home ? c.origin.z() : c.target.z();
        }

        /** stage after the road */
        private Stage arrived(Campaign c) {
            return home ? Stage.SETTLE : next(c, Stage.MARCH);
        }

        @Override
        public long limit(ServerLevel level, Campaign c) {
            return roadLimit(c, tx(c), tz(c));
        }

        @Override
        public void enter(ServerLevel level, Campaign c, long now) {
            c.march = null;
        }

        @Override
        public Step tick(ServerLevel level, Campaign c, long now, long dt) {
            /* target gone on the way out: turn back */
            if (!home && !Targets.stillThere(level, c)) {
                return new Step(Stage.WITHDRAW, "цели больше нет - домой");
            }
            // Home needs 8 blocks. Outward, anything within 20 blocks of the target's radius
            // counts.
            double reach = home ? 8.0 : c.target.radius() + 20;
            return travel(level, c, tx(c), tz(c), reach, now, dt)
                    ? new Step(arrived(c), home ? "дошли домой" : "дошли до цели") : null;
        }

        @Override
        public Step timeout(ServerLevel level, Campaign c, long now) {
            /* road limit exceeded: put the band at its destination */
            double x = tx(c), z = tz(c);
            // The band's position jumps to the destination, so the next stage starts from there.
            c.x = x;
            c.z = z;
            return new Step(arrived(c), "вышел предел дороги - считаем, что дошли");
        }
    }

    /**
     * Stage that decides nothing and moves straight on to the next one.
     */
    private static final class Pass implements StageHandler {
        private final Stage self;

        Pass(Stage self) {
            this.self = self;
        }

        @Override
        public long limit(ServerLevel level, Campaign c) {
            return Stage.NO_LIMIT;
        }

        @Override
        public Step tick(ServerLevel level, Campaign c, long now, long dt) {
            // Moves on at its first tick, so it never reaches the limit.
            return new Step(next(c, self), "этапу нечего решать");
        }
    }

    /** CLOSED: never ends and never moves on. */
    private static final class Closed implements StageHandler {
        @Override
        public long limit(ServerLevel level, Campaign c) {
            return Stage.NO_LIMIT;
        }

        @Override
        public Step tick(ServerLevel level, Campaign c, long now, long dt) {
            return null;
        }
    }
}
