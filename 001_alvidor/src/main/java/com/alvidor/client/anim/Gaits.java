/*
 * Holds a fixed table of movement gaits, each with a clip name and a start speed, and picks the
 * fastest gait that suits a speed and has a clip loaded. The from, speed and frames fields are
 * volatile and can be changed at runtime, and forSpeed reads from afresh on each call.
 */
package com.alvidor.client.anim;

import java.util.function.Predicate;

import javax.annotation.Nullable;

public final class Gaits {
    private Gaits() {
    }

    public static final class Gait {
        public final String name;
        public final String clip;
        public volatile float from;
        public volatile float speed;
        public volatile int frames;

        Gait(String name, float from, float speed) {
            this(name, name, from, speed, 0);
        }

        Gait(String name, String clip, float from, float speed, int frames) {
            this.name = name;
            this.clip = clip;
            this.from = from;
            this.speed = speed;
            this.frames = frames;
        }
    }

    /**
     * The entries must stay in ascending order of from, because forSpeed keeps the last match and
     * slower walks this order. sprint_fast reuses the sprint_middle clip.
     */
    public static final Gait[] ALL = {
            new Gait("walk", 0.0f, 0.5f),
            new Gait("sprint_slow", 5.0f, 0.5f),
            new Gait("sprint_middle", 10.0f, 0.5f),
            new Gait("sprint_fast", "sprint_middle", 15.0f, 0.5f, 6),
            new Gait("crouch_walk", Float.MAX_VALUE, 0.5f)};

    /** The locomotion gaits of ALL by speed, slowest first (LOCO[0] is the floor), and the planar
     *  speed in blocks/s at which each starts. crouch_walk is chosen by stance, not speed. */
    public static final String[] LOCO = {"walk", "sprint_slow", "sprint_middle", "sprint_fast"};
    /**
     * This array holds its own copy of the thresholds, so changing a Gait's from at runtime does
     * not change LOCO_AT.
     */
    public static final float[] LOCO_AT = {0.0f, 5.0f, 10.0f, 15.0f};

    @Nullable
    public static Gait byName(String name) {
        for (Gait g : ALL) {
            if (g.name.equals(name))
                return g;
        }
        return null;
    }

    /**
     * hasClip is tested with the gait name, not its clip. With every clip present, speed 12
     * matches walk, sprint_slow and sprint_middle and returns sprint_middle. A NaN speed matches
     * nothing and falls through to the first gait that has a clip, then to walk. crouch_walk
     * starts at Float.MAX_VALUE, so speed only reaches it at that extreme.
     */
    public static Gait forSpeed(float speed, Predicate<String> hasClip) {

        Gait best = null;
        for (Gait g : ALL) {
            if (speed >= g.from && hasClip.test(g.name))
                best = g;
        }
        if (best != null)
            return best;

        for (Gait g : ALL) {
            if (hasClip.test(g.name))
                return g;
        }
        return ALL[0];
    }

    @Nullable
    public static Gait slower(Gait g) {
        Gait prev = null;
        for (Gait c : ALL) {
            if (c == g)
                return prev;
            prev = c;
        }
        return null;
    }
}
