package com.alvidor.entity.lod;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.flight.ElytraGear;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.MedevacDirector;
import com.alvidor.entity.siege.SiegeRole;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Per-mob AI LOD. Measures a smoothed server TPS and decides per tick whether a mob
 * skips its AI. When TPS drops, distant mobs are stagger-skipped in distance bands;
 * otherwise only far, taskless mobs are throttled or handed to the sim tier.
 * Airborne, alerted, clashing or fighting mobs always run at full rate.
 */
public final class AiLodBudget {

    private static final float TPS_ACTIVATE = 15f; // turn on below this
    private static final float TPS_DEACTIVATE = 19f; // hysteresis: turn off above this
    private static final float TPS_MIN = 5f; // from ACTIVATE down to here the near band shrinks to its minimum
    // Tier intervals: intermediate mobs tick every few ticks; far mobs rarely.
    private static final int REDUCED_INTERVAL = 4;
    private static final int MINIMAL_INTERVAL = 12;
    private static final double FULL_SQ = 64.0 * 64.0;
    private static final double NEAR_SQ = 96.0 * 96.0;
    private static final double MID_SQ = 144.0 * 144.0;
    // Sim entry radius: follows the server's simulation distance when TPS is healthy and contracts to this floor as TPS falls.
    private static final double SIM_FLOOR_BLOCKS = 48.0;
    /**
     * Public and rewritten each tick; shouldSkipAi compares squared distances against it.
     */
    public static double SIM_ENTER_SQ = 40_000.0; // initial value; re-derived every tick
    /** Slew limits per tick. Shrink fast, grow slowly. */
    private static final double SIM_SLEW_SHRINK_BLOCKS = 4.0;
    private static final double SIM_SLEW_GROW_BLOCKS = 0.5;
    // Slewed so the sim radius changes gradually instead of jumping.
    private static double simEnterBlocks = 200.0;
    // Override for performance tests (null = normal). When set, the sim radius snaps to this value every tick, bypassing the slew.
    private static Double simOverrideSq = null;

    public static void setSimRadiusOverride(Integer blocks) {
        // The override is stored squared; null returns to the slewed radius.
        simOverrideSq = blocks == null ? null : blocks.doubleValue() * blocks;
    }
    // Sentinels: until the first tick decides, everything reads as "not near" ->
    // nothing is LOD'd before it's measured.
    private static float nearSq = Float.MAX_VALUE;
    private static float midSq = Float.MAX_VALUE;
    private static boolean lodOn = false;
    // System property alvidor.lodOff pins every mob at full rate regardless of TPS.
    public static volatile boolean disabled = Boolean.getBoolean("alvidor.lodOff");

    private AiLodBudget() {}

    private static long lastTickNanos = 0L;
    private static float smoothedTps = 20f;

    /** Forget all tick-rate memory: the smoothed TPS re-seeds at 20 on the next
     * onTick and the slewed sim radius restarts from its initial value. The LOD
     * flags are reset as well. */
    public static void reset() {
        lastTickNanos = 0L;
        smoothedTps = 20f;
        lodOn = false;
        nearSq = Float.MAX_VALUE;
        midSq = Float.MAX_VALUE;
        simEnterBlocks = 200.0;
        SIM_ENTER_SQ = simEnterBlocks * simEnterBlocks;
    }

    /** Smoothed server TPS, shared so other throttles can use the same signal. */
    public static float tps() {
        return smoothedTps;
    }

    /** Call once per tick, server side. Samples TPS and sets the LOD bands. */
    public static void onTick(MinecraftServer server) {
        // Measure the wall-clock spacing between ticks and smooth it.
        long now = System.nanoTime();
        if (lastTickNanos != 0L) {
            long deltaNanos = now - lastTickNanos;
            // Zero or negative gaps and gaps of 20 s or more are skipped, so one stall does not
            // crash the average.
            if (deltaNanos > 0L && deltaNanos < 20_000_000_000L) { // discard the first tick and any absurd gap
                // Capped at 20, so a short gap never pushes the average above 20.
                float instantTps = Math.min(20f, 1_000_000_000f / deltaNanos);
                // Fast descent, slow ascent.
                float alpha = instantTps < smoothedTps ? 0.35f : 0.05f;
                // Example: smoothed 20 and a 10 TPS tick give 20·0.65 + 10·0.35 = 16.5; recovery
                // moves only 5% per tick.
                smoothedTps = smoothedTps * (1f - alpha) + instantTps * alpha;
            }
        }
        lastTickNanos = now;
        float tps = smoothedTps;

        double targetBlocks;
        if (simOverrideSq != null) {
            targetBlocks = Math.sqrt(simOverrideSq);
        } else {
            int simDistChunks = server.m_6846_().m_184213_();
            // Example: 10 chunks gives 160 blocks, never less than 64.
            double simFarBlocks = Math.max(64, simDistChunks * 16);
            // ceiling scales with perf between TPS_ACTIVATE and 20 TPS.
            float simPerf = Math.max(0f, Math.min(1f, (tps - TPS_ACTIVATE) / (20f - TPS_ACTIVATE)));
            // Example: 17.5 TPS gives simPerf 0.5, so the target is 48 + 112·0.5 = 104 blocks.
            targetBlocks = SIM_FLOOR_BLOCKS + (simFarBlocks - SIM_FLOOR_BLOCKS) * simPerf;
        }
        if (simOverrideSq != null) {
            simEnterBlocks = targetBlocks;
        } else if (targetBlocks < simEnterBlocks) {
            // Shrinks by at most 4 blocks per tick and grows by at most 0.5, so 200 down to 48
            // takes 38 ticks.
            simEnterBlocks = Math.max(targetBlocks, simEnterBlocks - SIM_SLEW_SHRINK_BLOCKS);
        } else {
            simEnterBlocks = Math.min(targetBlocks, simEnterBlocks + SIM_SLEW_GROW_BLOCKS);
        }
        SIM_ENTER_SQ = simEnterBlocks * simEnterBlocks;

        // TPS and the sim radius keep updating while disabled; only the bands are pinned.
        if (disabled) {
            lodOn = false;
            nearSq = Float.MAX_VALUE;
            midSq = Float.MAX_VALUE;
            return;
        }

        // Between 15 and 19 TPS the previous state holds, so the LOD does not flap.
        if (!lodOn && tps < TPS_ACTIVATE) lodOn = true;
        if (lodOn && tps > TPS_DEACTIVATE) lodOn = false;

        if (!lodOn) {
            nearSq = Float.MAX_VALUE;
            midSq = Float.MAX_VALUE;
            return;
        }
        // 15 TPS -> near ~32, mid ~64; 5 TPS -> near ~16, mid ~32.
        float perf = Math.max(0f, (tps - TPS_MIN) / (TPS_ACTIVATE - TPS_MIN));
        float near = 16f + 16f * perf;
        float mid = near * 2f;
        nearSq = near * near;
        midSq = mid * mid;
    }

    /** Test-only: pretend a player is right next to every mob, bypassing the whole
     * budget. Refcounted through testNearHold/testNearRelease so overlapping holds
     * don't release each other. Not for production use. */
    public static volatile boolean testAsIfPlayerNear = false;
    /** Test-only: a fixed point treated like a player when measuring a mob's
     * distance, so LOD scenarios can run without a player nearby. */
    public static volatile Vec3 testWatch;
    private static int testNearHolders;
    // Idle townsfolk beyond this distance from the nearest player drop to minimal rate.
    static final double CITY_IDLE_SQ = 48.0 * 48.0;

    /** Pin every mob at full rate while at least one hold is active. */
    public static synchronized void testNearHold() {
        testNearHolders++;
        testAsIfPlayerNear = true;
    }

    public static synchronized void testNearRelease() {
        // A release without a hold leaves the count at 0.
        if (testNearHolders > 0) testNearHolders--;
        if (testNearHolders == 0) testAsIfPlayerNear = false;
    }

    /** True if this mob should skip its AI this tick. */
    public static boolean shouldSkipAi(KenshiMobBase mob) {
        // Test override precedes all LOD logic.
        if (testAsIfPlayerNear) {
            mob.lodPlayerDistSq = 0d;
            return false;
        }
        // Re-measure the nearest-player distance once per 20 ticks, staggered per mob.
        if (mob.lodDistTick < 0 || (mob.f_19797_ + mob.m_19879_()) % 20 == 0) {
            mob.lodDistTick = mob.f_19797_;
            net.minecraft.world.entity.player.Player p =
                    mob.m_9236_().m_45930_(mob, -1.0);
            // No player found reads as Double.MAX_VALUE.
            mob.lodPlayerDistSq = p == null ? Double.MAX_VALUE : p.m_20280_(mob);
            // the test watch point counts as a player.
            Vec3 w = testWatch;
            if (w != null)
                mob.lodPlayerDistSq = Math.min(mob.lodPlayerDistSq, w.m_82557_(mob.m_20182_()));
        }
        double d = mob.lodPlayerDistSq;
        // With interval 4 each mob runs one tick in four, and mobs with different ids run on
        // different ticks.
        int phase = mob.f_19797_ + mob.m_19879_(); // per-mob stagger id

        // LOD disabled: always full rate.
        if (disabled) {
            mob.lodTier = 0;
            return false;
        }
        // Gliding, or falling more than a block: full rate.
        if (mob.m_21255_() || (!mob.m_20096_() && mob.f_19789_ > 1.0f)) {
            mob.lodTier = 0;
            return false;
        }
        // Alert-response mobs are never idled.
        if (mob.alertResponding) {
            mob.lodTier = 0;
            return false;
        }
        // Mobs in an open clash stay at full rate.
        if (mob.siege().clash() != null) {
            mob.lodTier = 0;
            return false;
        }

        // Healthy TPS: only far, taskless mobs are throttled or handed to the sim tier.
        if (!lodOn) {
            // With LOD off, any mob within 64 blocks of a player runs at full rate, tasked or not.
            if (d < FULL_SQ) {
                mob.lodTier = 0;
                return false;
            }
            if (!hasNoTask(mob)) {
                mob.lodTier = 0;
                return false;
            }
            // Checked before the sim radius, so idle townsfolk beyond 48 blocks are throttled even
            // inside it.
            if (d > CITY_IDLE_SQ && idleTownsfolk(mob)) {
                // idle townsfolk settle at minimal rate.
                mob.lodTier = 2;
                return phase % MINIMAL_INTERVAL != 0;
            }
            if (d < SIM_ENTER_SQ) {
                mob.lodTier = 0;
                return false;
            }
            // Same skip cadence as tier 2; only lodTier differs.
            mob.lodTier = 3; // tier 3: beyond the sim radius
            return phase % MINIMAL_INTERVAL != 0;
        }

        // Siege mobs storming or manning a gun stay at full rate.
        if (mob.siege().stormAdvance()) {
            mob.lodTier = 0;
            return false;
        }
        if (mob.siege().gunner()) {
            mob.lodTier = 0;
            return false;
        }
        // Never LOD a mob fighting, or recently in combat, within FULL_SQ.
        if (d < FULL_SQ && (mob.m_5448_() != null || mob.f_19797_ - mob.lastCombatTick < 100)) {
            mob.lodTier = 0;
            return false;
        }

        // d == MAX when there is no player; such mobs drop to minimal rate.
        if (d == Double.MAX_VALUE) {
            mob.lodTier = 2;
            return phase % MINIMAL_INTERVAL != 0; // minimal rate
        }
        if (d < nearSq) {
            mob.lodTier = 0;
            return false; // full rate
        }
        if (d < midSq) {
            mob.lodTier = 1;
            return phase % REDUCED_INTERVAL != 0; // reduced rate
        }
        mob.lodTier = 2;
        return phase % MINIMAL_INTERVAL != 0; // minimal rate
    }

    /**
     * Settled townsfolk with nothing to do: unowned recruits and wanderers, and
     * citizens at night or without a work city. Never while in dialog, holding a
     * target or on the march.
     */
    public static boolean idleTownsfolk(KenshiMobBase mob) {
        if (mob.isInDialog() || mob.m_5448_() != null) return false;
        if (mob.brain().onTheMarch()) return false;
        BehaviorRole r = mob.brain().role();
        // Recruits and wanderers count as idle only when unowned, whatever the time of day.
        if (r == BehaviorRole.RECRUIT || r == BehaviorRole.WANDERER) return mob.getOwnerUUID().isEmpty();
        if (r != BehaviorRole.CITIZEN) return false;
        long t = mob.m_9236_().m_46468_() % 24000L;
        // Day time taken modulo 24000; ticks 13000 to 22999 count as night.
        boolean night = t >= 13000L && t < 23000L;
        return night || mob.brain().workCity().isEmpty();
    }

    public static boolean isActive() {
        return lodOn;
    }

    /** A taskless mob: no target, and none of the commitments checked by
     * {@link #hasNoTaskExceptTarget}. */
    public static boolean hasNoTask(KenshiMobBase mob) {
        return mob.m_5448_() == null && hasNoTaskExceptTarget(mob);
    }

    /**
     * The hasNoTask clauses without the target check: not a trader, not in the air
     * with elytra, no siege role or direction, no medical rest bed, not riding or
     * carried, unowned, and not a medevac carrier.
     */
    public static boolean hasNoTaskExceptTarget(KenshiMobBase mob) {
        if (mob.brain().role() == BehaviorRole.TRADER) return false;
        if (ElytraGear.wearsElytra(mob) && !mob.m_20096_()) return false; // mid-flight
        return mob.siege().role() == SiegeRole.NONE
                && !mob.siege().directed(mob.m_9236_().m_46467_())
                && mob.medRestBed == null
                && !mob.m_20159_()
                && mob.getCarrierId() < 0
                && mob.getOwnerUUID().isEmpty()
                && !MedevacDirector.isCarrier(mob.m_20148_());
    }

    /** Promotions since the last telemetry drain. */
    private static long simPromotions = 0;
    /** Live count of units currently in sim wander. */
    private static long simWanderActive = 0;

    /** Telemetry — records a promotion. */
    public static void recordPromotion() { simPromotions++; }

    public static void recordSimWanderExit() { simWanderActive--; }
}
