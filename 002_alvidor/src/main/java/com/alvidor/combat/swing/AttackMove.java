package com.alvidor.combat.swing;

import com.alvidor.combat.limb.LimbType;

import javax.annotation.Nullable;

/**
 * One single-action swing: the clip that plays it, which way it strikes, how long
 * it runs, and when its hits land.
 */
public final class AttackMove {

    /** The clip that plays this move. */
    public final String clip;
    public final AttackDir dir;
    /** Full move length in server ticks. */
    public final int totalTicks;
    public final int holdTick;
    /** Strike reach in blocks. */
    public final double reach;
    /** Max yaw, in degrees, the swing drags the aim by. */
    public final float maxYawDrag;
    /** The striking limb, set by {@link #strikingWith}; null for weapon moves. */
    @Nullable
    public final LimbType limb;
    /** Playback rate multiplier for the clip. */
    public final float clipRate;
    /** One window per live strike, in order. */
    public final HitWindow[] windows;

    public AttackMove(String clip, AttackDir dir, int totalTicks, int holdTick,
                      double reach, float maxYawDrag, HitWindow... windows) {
        // Public moves name no limb and play their clip at rate 1.
        this(clip, dir, totalTicks, holdTick, reach, maxYawDrag, null, 1f, windows);
    }

    private AttackMove(String clip, AttackDir dir, int totalTicks, int holdTick,
                       double reach, float maxYawDrag, @Nullable LimbType limb,
                       float clipRate, HitWindow... windows) {
        this.clip = clip;
        this.dir = dir;
        this.totalTicks = totalTicks;
        this.holdTick = holdTick;
        this.reach = reach;
        this.maxYawDrag = maxYawDrag;
        this.limb = limb;
        this.clipRate = clipRate;
        // The array is stored as passed, so moves made by strikingWith share one windows array.
        this.windows = windows;
    }

    /** This move struck with the given limb. */
    public AttackMove strikingWith(LimbType limb) {
        return new AttackMove(clip, dir, totalTicks, holdTick, reach, maxYawDrag,
                limb, clipRate, windows);
    }

    /**
     * This swing weighed down: it runs {@code slow}x longer, its windows move with it,
     * the clip plays at 1/{@code slow} the rate, and each strike lands {@code damage}x
     * as hard. Every window stays at least one tick long.
     */
    public AttackMove weighed(float slow, float damage) {
        HitWindow[] w = new HitWindow[windows.length];
        for (int i = 0; i < w.length; i++) {
            HitWindow h = windows[i];
            int from = Math.round(h.from * slow);
            // At slow 1.2, window 13-15 becomes 16-18. At slow 0.5, 13-14 rounds to 7-7 and is
            // widened to 7-8.
            int to = Math.max(from + 1, Math.round(h.to * slow));
            w[i] = new HitWindow(from, to, h.arcDeg, h.plane,
                    h.damageMult * damage, h.maxTargets);
        }
        // Total and hold scale too, and the clip slows to match: 19 ticks at slow 1.2 become 23,
        // at rate about 0.83.
        return new AttackMove(clip, dir, Math.round(totalTicks * slow),
                Math.round(holdTick * slow), reach, maxYawDrag, limb,
                clipRate / slow, w);
    }

    /** Index of the window live on this server tick, or -1. */
    public int windowAt(int tick) {
        // Where windows overlap, the first in order wins.
        for (int i = 0; i < windows.length; i++)
            if (windows[i].contains(tick)) return i;
        return -1;
    }
}
