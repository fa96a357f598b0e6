package com.alvidor.war.paper;

import com.alvidor.combat.limb.LimbType;

import java.util.function.Predicate;

/**
 * The numbers and formulas an abstract battle is resolved with.
 */
public final class PaperRules {
    /** Length of one battle step, in seconds. */
    public static final double SUBSTEP = 0.25;

    /** Interval of medicine and morale, in seconds. */
    public static final double MED_STEP = 1.0;

    public static final double GAP_TICKS = 8.0;

    /** Share of melee swings that can reach their target at all. */
    public static final double REACH_SHARE = 0.8;

    /** Most attackers that pick the same target. */
    public static final int PER_TARGET = 2;

    /** Greatest share of landed swings that also hit a second enemy. */
    public static final double CLEAVE_SHARE = 0.6;

    /** Enemy front size at which cleaving reaches its full share. */
    public static final int CLEAVE_CROWD = 4;

    /** Multiplier on landing against a fleeing target. */
    public static final double CHASE_SHARE = 1.0;

    /** Longest a fighter keeps fleeing, in seconds. */
    public static final double FLEE_SECONDS = 15.0;

    /** Rest after fleeing before a fighter can flee again, in seconds. */
    public static final double FLEE_REST = 10.0;

    public static final double APPROACH_SPEED = 4.0;

    /** Melee reach: the distance at which the sides meet. */
    public static final double REACH = 2.0;

    /** Closing speed of the sides, and the shooting distance once they have met. */
    public static final double STANDOFF = 8.0;

    /** Half the width and half the height of the box a bolt must enter to hit. */
    public static final double TARGET_HALF_W = 0.3;
    public static final double TARGET_HALF_H = 0.9;

    /** Scale turning a spread value into deviation per metre of distance. */
    public static final double VANILLA_SPREAD = 0.0172275;

    private PaperRules() {}

    /** Seconds per swing: the move's ticks, the rest ticks and a fixed 8-tick settle. */
    public static double swingPeriod(int moveTicks, double restTicks) {
        // 20 move ticks and 12 rest ticks give 40 / 20 = 2 s. The default 20-tick swing with no
        // rest gives 1.4 s.
        return (moveTicks + restTicks + 8.0) / 20.0;
    }

    /** Whether a swing at this progress is between its hold tick and its strike tick. */
    public static boolean inWindup(double swing, double period, int strikeTick, int holdTick) {
        // Ticks left before the swing completes. With a 2 s period, strikeTick 12 and holdTick 4,
        // the windup is while 8 to 12 ticks remain, that is progress 0.7 to 0.8.
        double left = (1.0 - swing) * period * 20.0;
        return left <= strikeTick && left >= strikeTick - holdTick;
    }

    /** Share of landed swings that cleave into a second enemy, growing with the enemy front's size. */
    public static double cleaveShare(int enemies) {
        // With CLEAVE_CROWD 4: two or fewer enemies never cleave, 3 give 0.3 and 4 or more give
        // 0.6.
        if (enemies <= CLEAVE_CROWD - 2) return 0.0;
        return CLEAVE_SHARE * Math.min(1.0, (enemies - (CLEAVE_CROWD - 2)) / 2.0);
    }

    /** Chance a shot with this spread hits the target box at this distance. */
    public static double hitShare(double spread, double distance) {
        // Distance is floored at 0.5 m. Spread 1 at 20 m gives w = 0.345: about 0.983 across the
        // width and 1.0 across the height.
        double w = VANILLA_SPREAD * Math.max(0.0, spread) * Math.max(0.5, distance);
        return axis(TARGET_HALF_W, w) * axis(TARGET_HALF_H, w);
    }
    
    static double axis(double a, double w) {
        // Equals 1 while the deviation fits inside the half-size. Beyond that it falls
        // continuously towards 0 as w grows.
        if (w <= a) return 1.0;
        double r = 1.0 - a / w;
        return 1.0 - r * r;
    }

    /** The body parts a blow can land on. */
    public static final LimbType[] PARTS = LimbType.values();

    private static final double[] SHARE = share();

    private static double[] share() {
        double[] w = new double[PARTS.length];
        for (LimbType t : PARTS) {
            // The shares sum to 1.0. The switch has no default, so a new LimbType will not compile
            // until it is given a share.
            w[t.ordinal()] = switch (t) {
                case HEAD -> 0.10;
                case CHEST -> 0.22;
                case STOMACH -> 0.18;
                case RIGHT_ARM, LEFT_ARM -> 0.12;
                case RIGHT_LEG, LEFT_LEG -> 0.13;
            };
        }
        return w;
    }

    public static double share(LimbType t) {
        return SHARE[t.ordinal()];
    }

    /** Seconds until the sides meet from this distance. */
    public static double approachSeconds(double distance) {
        return Math.max(0, distance - REACH) / STANDOFF;
    }

    /** Whether an accumulator holds a whole event. */
    public static boolean whole(double acc) {
        // The tolerance lets sums such as ten additions of 0.1 count as whole.
        return acc >= 1.0 - 1e-9;
    }

    /** Adds a share to an accumulator and takes one whole event from it if there is one. */
    public static boolean take(double[] acc, int i, double share) {
        acc[i] += share;
        if (!whole(acc[i])) return false;
        acc[i] -= 1.0;
        return true;
    }

    /**
     * The present part most owed a blow: each present part's share is added to its accumulator, and the one
     * chosen pays back the total, so blows spread over the parts by their shares.
     */
    public static LimbType nextPart(double[] acc, Predicate<LimbType> present) {
        // Across the present parts the accumulators keep a constant total. Chest, the largest
        // share, takes the first blow and drops to -0.78, and over 50 blows it takes 11. Ties go
        // to the lower ordinal.
        double sum = 0;
        int best = -1;
        for (LimbType t : PARTS) {
            if (!present.test(t)) continue;
            int i = t.ordinal();
            acc[i] += SHARE[i];
            sum += SHARE[i];
            if (best < 0 || acc[i] > acc[best]) best = i;
        }
        if (best < 0) return null;
        acc[best] -= sum;
        return PARTS[best];
    }

}
