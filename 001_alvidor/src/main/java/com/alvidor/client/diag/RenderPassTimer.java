/*
 * Splits world rendering time into terrain, entity, block-entity and other buckets according to
 * the stages passed to onStage. Separately, it times entity renders bracketed by beginEntity and
 * endEntity, optionally by tier 0 to 2. AFTER_SKY closes a cycle by copying every accumulator into
 * its last field and zeroing it, and report formats only those last values. All state is
 * unsynchronized static fields.
 */
package com.alvidor.client.diag;

import java.util.Arrays;
import java.util.Locale;

import net.minecraftforge.client.event.RenderLevelStageEvent;

public final class RenderPassTimer {
    private static long stageNanos;

    private static double terrain;
    private static double entities;
    private static double blockEntities;
    private static double rest;

    private static double lastTerrain;
    private static double lastEntities;
    private static double lastBlockEntities;
    private static double lastRest;

    private static long ourEntityNanos;
    private static long lastOurEntityNanos;

    private static int ourEntityCalls;
    private static int lastOurEntityCalls;

    private RenderPassTimer() { }

    /**
     * Adds to the totals only; no tier is charged.
     */
    public static void endEntity(long startNs) {
        ourEntityNanos += System.nanoTime() - startNs;
        ourEntityCalls++;
    }

    /**
     * Indexes 0 to 2 are the three tiers named in report; calls with any other tier still count in
     * the totals.
     */
    private static final long[] TIER_NANOS = new long[3];
    private static final int[] TIER_CALLS = new int[3];
    private static final long[] LAST_TIER_NANOS = new long[3];
    private static final int[] LAST_TIER_CALLS = new int[3];
    
    public static void endEntity(long startNs, int tier) {
        long d = System.nanoTime() - startNs;
        ourEntityNanos += d;
        ourEntityCalls++;
        if (tier >= 0 && tier < 3) {
            TIER_NANOS[tier] += d;
            TIER_CALLS[tier]++;
        }
    }

    public static long beginEntity() {
        return System.nanoTime();
    }

    /**
     * The very first call has no previous stamp and charges 0 ms. The interval ending at AFTER_SKY
     * goes to no bucket, because the method returns right after rolling the cycle over.
     */
    public static void onStage(RenderLevelStageEvent.Stage stage) {
        long now = System.nanoTime();
        double ms = stageNanos == 0L ? 0.0 : (now - stageNanos) / 1.0e6;
        stageNanos = now;
        if (stage == RenderLevelStageEvent.Stage.AFTER_SKY) {
            lastTerrain = terrain;
            lastEntities = entities;
            lastBlockEntities = blockEntities;
            lastRest = rest;
            lastOurEntityNanos = ourEntityNanos;
            lastOurEntityCalls = ourEntityCalls;
            System.arraycopy(TIER_NANOS, 0, LAST_TIER_NANOS, 0, 3);
            System.arraycopy(TIER_CALLS, 0, LAST_TIER_CALLS, 0, 3);
            Arrays.fill(TIER_NANOS, 0L);
            Arrays.fill(TIER_CALLS, 0);
            terrain = 0.0;
            entities = 0.0;
            blockEntities = 0.0;
            rest = 0.0;
            ourEntityNanos = 0L;
            ourEntityCalls = 0;
            return;
        }
        // Time is charged to the stage that ends the interval: if AFTER_SOLID_BLOCKS arrives 4 ms
        // after the previous stage call, those 4 ms count as terrain.
        if (stage == RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS
                || stage == RenderLevelStageEvent.Stage.AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS
                || stage == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) {
            terrain += ms;
        } else if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            entities += ms;
        } else if (stage == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            blockEntities += ms;
        } else {
            rest += ms;
        }
    }

    /**
     * Reads only the completed cycle, so the values lag one cycle and stay 0 until AFTER_SKY has
     * been seen once.
     */
    public static String report() {
        return String.format(Locale.ROOT,
                "рельеф %.1f, сущности %.1f (наши %.1f на %d), блок-сущности %.1f, прочее %.1f",
                lastTerrain, lastEntities, lastOurEntityNanos / 1.0e6, lastOurEntityCalls,
                lastBlockEntities, lastRest)
                + String.format(Locale.ROOT,
                        " | по тирам: полные %.1f×%d, без слоёв %.1f×%d, спрайт %.1f×%d",
                        LAST_TIER_NANOS[0] / 1.0e6, LAST_TIER_CALLS[0],
                        LAST_TIER_NANOS[1] / 1.0e6, LAST_TIER_CALLS[1],
                        LAST_TIER_NANOS[2] / 1.0e6, LAST_TIER_CALLS[2]);
    }
}
