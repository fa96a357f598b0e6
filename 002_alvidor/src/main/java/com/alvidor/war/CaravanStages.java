package com.alvidor.war;

import com.alvidor.trade.Ambush;
import com.alvidor.trade.Shipments;

import net.minecraft.server.level.ServerLevel;

/**
 * The caravan's route as a state machine: one {@link StageHandler} per caravan {@link Stage} (marching out, dealing,
 * going home, settling). Any stage not listed here falls back to {@link Stages}.
 */
final class CaravanStages {
    /**
     * Holder class only; all handlers are shared instances reached through of.
     */
    private CaravanStages() {
    }

    /**
     * One instance per stage is shared by every caravan, so handlers keep no caravan state; all of
     * it lives on the Campaign.
     */
    private static final StageHandler OUT = new Out();
    private static final StageHandler DEAL = new Deal();
    private static final StageHandler HOME = new Home();
    private static final StageHandler BACK = new Back();

    /** The handler for {@code s}. Stages not matched here fall back to {@link Stages}. */
    static StageHandler of(Stage s) {
        StageHandler h;
        switch (s) {
            // Only these four stages get caravan handlers; every other stage, CLOSED included,
            // goes to Stages.
            case MARCH -> h = OUT;
            case DEAL -> h = DEAL;
            case SETTLE -> h = HOME;
            case HOMEWARD -> h = BACK;
            default -> h = Stages.of(s);
        }
        return h;
    }

    /** Marching out: road travel to the target city, then the deal. */
    private static final class Out implements StageHandler {
        @Override
        public long limit(ServerLevel level, Campaign c) {
            // Never below 4800, however short the road, so the 3600 minimum wait in tick always
            // fits inside the limit.
            return Math.max(Stages.roadLimit(c, c.target.x(), c.target.z()), 4800L);
        }

        @Override
        public void enter(ServerLevel level, Campaign c, long now) {
            c.march = null;
        }

        @Override
        public Step tick(ServerLevel level, Campaign c, long now, long dt) {
            // The ambush is checked before the gates and the road, so a wiped-out caravan closes
            // at once. Out passes 0 and Back passes 1.
            if (Ambush.check(level, c, 0))
                return new Step(Stage.CLOSED, "обоз перебит в засаде");
            String shut = Shipments.gatesShut(level, c);
            if (shut != null) {
                // Closed gates send the caravan straight to HOMEWARD, and the deal is skipped.
                Shipments.turnBack(c, shut);
                return new Step(Stage.HOMEWARD, "ворота закрыты: " + shut);
            }
            // Arrival counts within the target's radius plus 20; a null step keeps the stage
            // running.
            if (!Stages.travel(level, c, c.target.x(), c.target.z(), c.target.radius() + 20.0, now, dt))
                return null;
            // Arriving is not enough: 3600 must also have passed since the stage began. For
            // example, arriving at 2000 waits another 1600.
            if (now - c.stageSince() < 3600L && !c.forcedArrive)
                return null; // arrived early - still wait out the transit
            c.forcedArrive = false;
            return new Step(Stage.DEAL, "дошли до города");
        }

        @Override
        public Step timeout(ServerLevel level, Campaign c, long now) {
            // Placing the caravan on the target means the deal and the trip home start from the
            // city.
            c.x = c.target.x();
            c.z = c.target.z(); // we can't reach it: count the route as walked
            return new Step(Stage.DEAL, "вышел предел дороги - считаем, что дошли");
        }
    }

    /**
     * Homeward: the shared road handler, with an ambush check and the minimum transit wait before settling, unless
     * the arrival was forced or the haul was recalled.
     */
    private static final class Back implements StageHandler {
        /**
         * Taken from Stages directly, because CaravanStages.of(HOMEWARD) would return this handler
         * again.
         */
        private final StageHandler road = Stages.of(Stage.HOMEWARD);

        @Override
        public long limit(ServerLevel level, Campaign c) {
            return Math.max(road.limit(level, c), 4800L);
        }

        @Override
        public void enter(ServerLevel level, Campaign c, long now) {
            road.enter(level, c, now);
        }

        @Override
        public Step tick(ServerLevel level, Campaign c, long now, long dt) {
            if (Ambush.check(level, c, 1))
                return new Step(Stage.CLOSED, "обоз перебит в засаде");
            Step s = road.tick(level, c, now, dt);
            // Only a SETTLE step is held back. CLOSED and any other step from the road pass
            // straight through, and a recalled haul settles without waiting.
            if (s != null && s.next() == Stage.SETTLE && now - c.stageSince() < 3600L && !c.forcedArrive
                    && (c.haul == null || !c.haul.recalled))
                return null; // arrived early: still wait out the transit
            if (s != null)
                c.forcedArrive = false; // a forced arrival only skips the wait once
            return s;
        }

        @Override
        public Step timeout(ServerLevel level, Campaign c, long now) {
            return road.timeout(level, c, now);
        }
    }

    /** The trade: done in a single tick. */
    private static final class Deal implements StageHandler {
        @Override
        public long limit(ServerLevel level, Campaign c) {
            // tick returns a step on its first call, so this limit only matters if tick never
            // runs.
            return 200L;
        }

        @Override
        public Step tick(ServerLevel level, Campaign c, long now, long dt) {
            Shipments.deal(level, c);
            // The haul may be null. Its note is shown only when the note has text and hold is
            // empty.
            String note = c.haul != null && !c.haul.note.isEmpty() && c.haul.hold.isEmpty()
                    ? "сделка: " + c.haul.note
                    : "сделка совершена";
            return new Step(Stage.HOMEWARD, note);
        }

        @Override
        public Step timeout(ServerLevel level, Campaign c, long now) {
            return new Step(Stage.HOMEWARD, "вышел предел сделки");
        }
    }

    /** Home: closes once the haul is settled. */
    private static final class Home implements StageHandler {
        @Override
        public long limit(ServerLevel level, Campaign c) {
            // No time limit: the stage waits for as long as settle returns false.
            return Long.MAX_VALUE;
        }

        @Override
        public Step tick(ServerLevel level, Campaign c, long now, long dt) {
            return Shipments.settle(level, c) ? new Step(Stage.CLOSED, "сдан дома") : null;
        }
    }
}
