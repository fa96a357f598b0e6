package com.alvidor.entity.lod;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.flight.ElytraGear;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.MedevacDirector;
import com.alvidor.entity.siege.SiegeRole;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

/**
 * Adaptive AI level-of-detail. Under low server TPS ({@link #TPS_ACTIVATE}) it skips
 * AI ticks for mobs far from any player — reduced ticks for mid-range, full AI when
 * near. The near/mid radius shrinks as TPS drops, so mobs thin out progressively and
 * recover as TPS rises. Also maintains the adaptive sim radius and sim telemetry.
 */
public final class AiLodBudget {
    private AiLodBudget() {}

    private static final float TPS_ACTIVATE = 15f;     // hysteresis: engage below this…
    private static final float TPS_DEACTIVATE = 19f;   // …release only above this, so it can't flap
    private static final float TPS_MIN = 5f;           // near/mid radii bottom out at this TPS
    private static final int REDUCED_INTERVAL = 4;     // mid mobs tick AI every 4th tick
    private static final int MINIMAL_INTERVAL = 12;    // far mobs tick AI every 12th tick
    private static final double FULL_SQ = 64.0 * 64.0; // < 64 blocks: full AI
    private static final double NEAR_SQ = 96.0 * 96.0;
    private static final double MID_SQ = 144.0 * 144.0;
    /** Upper bound of the candidate-telemetry bands; the bands are {@link #SIM_BAND_BOUNDS}. */
    private static final double SIM_CANDIDATE_SQ = 200.0 * 200.0;
    /**
     * FULL_SQ, NEAR_SQ and MID_SQ only feed these telemetry bands; thinning while LOD is on uses
     * nearSq and midSq. This gives five bands: under 64, 96, 144 and 200 blocks, then 200 or
     * beyond, which includes no player.
     */
    private static final double[] SIM_BAND_BOUNDS =
            {FULL_SQ, NEAR_SQ, MID_SQ, SIM_CANDIDATE_SQ};
    private static final long[] simBandTicks = new long[SIM_BAND_BOUNDS.length + 1];
    private static final long[] simBandCombatTicks = new long[SIM_BAND_BOUNDS.length + 1];
    /** Smallest adaptive sim radius, reached at or below {@link #TPS_ACTIVATE}. */
    private static final double SIM_FLOOR_BLOCKS = 6.0;
    public static double SIM_ENTER_SQ = SIM_CANDIDATE_SQ;
    /**
     * 0.81 is 0.9 squared, so the initial 200-block enter radius gives an exit radius of 180
     * blocks. reset and onTick keep the same ratio.
     */
    public static double SIM_EXIT_SQ = SIM_ENTER_SQ * 0.81;
    /** The sim radius slews toward its TPS-derived target: shrinks are limited to
     *  {@link #SIM_SLEW_SHRINK_BLOCKS} per tick, growth to {@link #SIM_SLEW_GROW_BLOCKS}
     *  per tick. The exit radius is 0.9 × the enter radius. */
    private static final double SIM_SLEW_SHRINK_BLOCKS = 4.0;
    private static final double SIM_SLEW_GROW_BLOCKS = 0.5;
    private static double simEnterBlocks = 200.0;
    /** Maximum sim exits allowed per server tick. */
    private static final int SIM_EXITS_PER_TICK = 64;
    private static int simExitBudget = SIM_EXITS_PER_TICK;

    /** Spend one sim exit from this tick's budget; false when the budget is used up. */
    public static boolean tryExitBudget() {
        if (simExitBudget <= 0) return false;
        simExitBudget--;
        return true;
    }

    /** Promotions since the last telemetry drain. */
    private static long simPromotions = 0;
    /** Live count of units currently in sim wander. */
    private static long simWanderActive = 0;
    /** When non-null, replaces the TPS-derived sim radius (squared blocks). */
    private static Double simOverrideSq = null;

    public static void setSimRadiusOverride(Integer blocks) {
        // The value is squared here and rooted in onTick, so a negative argument acts as its
        // absolute value.
        simOverrideSq = blocks == null ? null : Double.valueOf((double) blocks.intValue() * blocks.intValue());
    }

    public static boolean isSimRadiusOverridden() {
        return simOverrideSq != null;
    }

    /** Gameplay counters, drained by {@link #telemetry()}. */
    private static long simCombatHits = 0;
    private static long simKoFreezeTicks = 0;
    private static long simRangedShots = 0;
    private static long simRallyStarts = 0;

    /** Units demoted out of sim, summed by cluster size. */
    private static long simDemotions = 0;

    private static float nearSq = Float.MAX_VALUE;
    private static float midSq = Float.MAX_VALUE;
    private static boolean lodOn = false;

    private static long lastTickNanos = 0;
    /** Smoothed TPS estimate: drops fast, recovers slowly. Initialized to 20. */
    private static float smoothedTps = 20f;
    private static final boolean SIM_WANDER_ENABLED = false;
    private static final int SETTLEMENT_CACHE_TICKS = 100; // settlement proximity cache TTL (~5s)
    private static final double SETTLEMENT_MARGIN = 24.0; // margin for the settlement proximity check
    private static final int SIM_IDLE_TICKS_BEFORE_ENTER = 60;
    private static final double CITIZEN_SIM_FLOOR_SQ = 4096.0;

    /** Reset all adaptive LOD state. */
    public static void reset() {
        lastTickNanos = 0;
        smoothedTps = 20f;
        lodOn = false;
        nearSq = Float.MAX_VALUE;
        midSq = Float.MAX_VALUE;
        simEnterBlocks = 200.0;
        SIM_ENTER_SQ = simEnterBlocks * simEnterBlocks;
        SIM_EXIT_SQ = SIM_ENTER_SQ * 0.81;
        simWanderActive = 0;
    }

    /** The current adaptive sim radius in blocks. */
    public static double simRadiusBlocks() { return simEnterBlocks; }

    /** The current smoothed-TPS estimate. */
    public static float tps() { return smoothedTps; }

    /** Per-server-tick budget update from wall time between ticks (slow ticks → low TPS,
     *  fast ticks → high TPS). Cheap; safe to call every tick. */
    public static void onTick(MinecraftServer server) {
        // Refilled before anything else so every tick starts with the full 64 exits.
        simExitBudget = SIM_EXITS_PER_TICK;
        long now = System.nanoTime();
        // Gaps of 20 s or more are ignored.
        if (lastTickNanos != 0) {
            long dt = now - lastTickNanos;
            // The first call only records the time. Gaps that are not positive, or are 20 s or
            // longer, leave the estimate unchanged.
            if (dt > 0 && dt < 20_000_000_000L) {
                float inst = Math.min(20f, 1_000_000_000f / dt);
                float a = inst < smoothedTps ? 0.35f : 0.05f; // react fast, recover slowly
                // Example: at 20 TPS, one 100 ms tick (instant 10) drops the estimate to 16.5.
                // From 10, a 20-TPS tick only lifts it to 10.5.
                smoothedTps = smoothedTps * (1f - a) + inst * a;
            }
        }
        lastTickNanos = now;
        // Adaptive sim radius: scales with TPS headroom from the floor at ≤15 TPS up to
        // the far radius at 20 TPS, unless an override pins it.
        final double targetBlocks;
        if (simOverrideSq != null) {
            targetBlocks = Math.sqrt(simOverrideSq);
        } else {
        int simDistChunks = server.m_6846_().m_184213_();
        double simFarBlocks = Math.max(64.0, simDistChunks * 16.0);
        final float simPerf = Math.max(0f, Math.min(1f, (smoothedTps - TPS_ACTIVATE) / 5f));
        // Example: 10 chunks of simulation distance give 160 far blocks. At 17.5 TPS simPerf is
        // 0.5, so the target is 6 + 154 × 0.5 = 83 blocks.
        targetBlocks = SIM_FLOOR_BLOCKS + (simFarBlocks - SIM_FLOOR_BLOCKS) * simPerf;
        }
        if (simOverrideSq != null) {
            // An override pins the radius exactly.
            simEnterBlocks = targetBlocks;
        } else if (targetBlocks < simEnterBlocks) {
            // At 4 blocks a tick, a drop from 200 to the 6-block floor takes about 49 ticks.
            // Climbing back to 160 at 0.5 a tick takes about 308.
            simEnterBlocks = Math.max(targetBlocks, simEnterBlocks - SIM_SLEW_SHRINK_BLOCKS);
        } else {
            simEnterBlocks = Math.min(targetBlocks, simEnterBlocks + SIM_SLEW_GROW_BLOCKS);
        }
        SIM_ENTER_SQ = simEnterBlocks * simEnterBlocks;
        SIM_EXIT_SQ = SIM_ENTER_SQ * 0.81;

        // Hysteresis on the lodOn flag so the band doesn't oscillate.
        if (!lodOn && smoothedTps < TPS_ACTIVATE) lodOn = true;
        // Between 15 and 19 TPS the flag keeps its previous value.
        if (lodOn && smoothedTps > TPS_DEACTIVATE) lodOn = false;
        if (!lodOn) {
            nearSq = Float.MAX_VALUE; midSq = Float.MAX_VALUE;
            return;
        }

        // Under load: near/mid radii shrink with TPS down to TPS_MIN.
        final float perf = Math.max(0f, (smoothedTps - TPS_MIN) / (TPS_ACTIVATE - TPS_MIN));
        // perf is not clamped above 1. Since lodOn holds only up to 19 TPS, perf can reach 1.4,
        // stretching near to 38.4 and mid to 76.8 blocks. At 10 TPS perf is 0.5, giving near 24
        // and mid 48.
        final float near = 16f + 16f * perf;   // 16 → 32 blocks of full AI
        final float mid  = near * 2f;          // 32 → 64 blocks: quarter-rate band
        // Stored squared for comparison against squared distances.
        nearSq = near * near;
        midSq  = mid  * mid;
    }

    /** Refreshes the cached nearest-player distance every 20 ticks, sets lodTier and
     *  returns true to skip AI this tick. */
    public static boolean shouldSkipAi(KenshiMobBase mob) {
        // Nearest-player distance is refreshed once per 20 ticks per mob.
        if (mob.lodDistTick < 0 || (mob.f_19797_ + mob.m_19879_()) % 20 == 0) {
            // A negative lodDistTick forces a read on the first call. After that, refreshes land
            // on ticks where tick count plus entity id is a multiple of 20, which staggers mobs.
            mob.lodDistTick = mob.f_19797_;
            Player p = mob.m_9236_().m_45930_(mob, -1.0);
            // With no player the distance is Double.MAX_VALUE, which the tiers below treat as no
            // player.
            mob.lodPlayerDistSq = (p == null) ? Double.MAX_VALUE : p.m_20280_(mob);
        }
        double d = mob.lodPlayerDistSq;
        int phase = mob.f_19797_ + mob.m_19879_(); // offset so skip-patterns don't align
        // Checked before sim wander and LOD, so this state always gets full AI.
        if (mob.m_21255_()) {
            mob.lodTier = 0; return false;
        }

        // Sim wander: AI only every 12th tick.
        if (mob.simWander) {
            // Checked before lodOn, so sim wanderers skip 11 of every 12 ticks even while LOD is
            // off.
            mob.lodTier = 3;
            return phase % 12 != 0;
        }

        if (lodOn) {
            // Storm-advance mobs run full-rate at any distance.
            if (mob.siege().stormAdvance()) { mob.lodTier = 0; return false; }
            // Gunners never thin.
            if (mob.siege().gunner()) { mob.lodTier = 0; return false; }

            // No player in the dimension → full rate.
            if (d == Double.MAX_VALUE) { mob.lodTier = 0; return false; }

            // Example: at 10 TPS nearSq is 576 and midSq is 2304. A mob 40 blocks away (1600) runs
            // AI on a quarter of ticks.
            if (d < nearSq) { mob.lodTier = 0; return false; }      // near: full
            if (d < midSq)  { mob.lodTier = 1; return phase % 4 != 0; } // mid: ¼
            mob.lodTier = 2; return phase % 12 != 0;                     // far: 1/12
        }
        
        // LOD off: full AI within 64 blocks.
        if (d < 64.0 * 64.0) { mob.lodTier = 0; return false; }

        // A mob with any task keeps full AI at any distance.
        if (!hasNoTask(mob)) { mob.lodTier = 0; return false; }
        // SIM_ENTER_SQ can fall to 36 at the 6-block floor, in which case the 64-block check above
        // decides. With LOD off, an idle mob with no player also ends here and thins to 1/12,
        // unlike in the LOD-on branch.
        if (d < SIM_ENTER_SQ) { mob.lodTier = 0; return false; }    // within adaptive radius: full AI
        // Beyond the sim radius: idle mobs tick every 12th tick.
        mob.lodTier = 3; return phase % 12 != 0;
    }

    /** Whether adaptive LOD is currently active (TPS below threshold, with hysteresis). */
    public static boolean isActive() { return lodOn; }

    /** True when the mob has no target and no other claim (see {@link #hasNoTaskExceptTarget}). */
    public static boolean hasNoTask(KenshiMobBase mob) {
        return mob.m_5448_() == null && hasNoTaskExceptTarget(mob);
    }

    /** Same as {@link #hasNoTask} without the target check. */
    public static boolean hasNoTaskExceptTarget(KenshiMobBase mob) {
        // Traders always count as busy.
        if (mob.brain().role() == BehaviorRole.TRADER) return false;
        // An elytra wearer off the ground counts as busy.
        if (ElytraGear.wearsElytra(mob)
                && !mob.m_20096_()) return false;
        return mob.siege().role() == SiegeRole.NONE
            && !mob.siege().directed(mob.m_9236_().m_46467_())
            && mob.medRestBed == null
            && !mob.m_20159_()
            && mob.getCarrierId() < 0
            && mob.getOwnerUUID().isEmpty()
            // Medevac carriers are looked up by UUID.
            && !MedevacDirector.isCarrier(mob.m_20148_());
    }

    /** Sim-wander entry gate: off while {@link #SIM_WANDER_ENABLED} is false, and never
     *  near a settlement. */
    public static boolean canEnterSim(KenshiMobBase mob) {
        // While this flag is false the method always returns false, and the settlement lookup
        // never runs.
        if (!SIM_WANDER_ENABLED) return false;
        if (isNearSettlement(mob)) return false;
        return true;
    }

    private static boolean isNearSettlement(KenshiMobBase mob) {
        boolean due = mob.nearSettlementCacheTick < 0
                || (mob.f_19797_ + mob.m_19879_()) % SETTLEMENT_CACHE_TICKS == 0;
        // Between refreshes the cached answer is reused. Refreshes come every 100 ticks, staggered
        // by entity id like the distance cache.
        if (!due) return mob.nearSettlementCache;
        mob.nearSettlementCacheTick = mob.f_19797_;
        var bs = KenshiBiomeSource.getActiveInstance();
        if (bs != null && mob.m_9236_() instanceof ServerLevel sl) {
            // A new density function is built on each refresh, at most once per 100 ticks per mob.
            var tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
            mob.nearSettlementCache = CitySites.isNearSettlement(
                sl.m_7328_(), tdf, mob.m_20185_(), mob.m_20189_(), SETTLEMENT_MARGIN);
            return mob.nearSettlementCache;
        }
        // Without an active biome source, or outside a server level, the mob counts as not near.
        // That answer is cached until the next refresh.
        mob.nearSettlementCache = false;
        return false;
    }

    /** Telemetry — records a promotion. */
    public static void recordPromotion() { simPromotions++; }

    public static void recordSimWanderEnter() { simWanderActive++; }
    /**
     * telemetry() does not reset this count; only reset() zeroes it, so enter and exit calls must
     * pair up.
     */
    public static void recordSimWanderExit() { simWanderActive--; }

    // Gameplay counters — single-entry accumulators, called at the event site.
    public static void recordSimCombatHit() { simCombatHits++; }
    public static void recordSimKoFreeze() { simKoFreezeTicks++; }
    public static void recordSimRangedShot() { simRangedShots++; }
    public static void recordSimRallyStart() { simRallyStarts++; }

    /** Record demoted units, counted by cluster size. */
    public static void recordSimDemotion(int clusterSize) { simDemotions += clusterSize; }

    /** Counts the mob into its player-distance band, and into the band's combat count
     *  if it has a target. */
    public static void recordSimCandidateTelemetry(KenshiMobBase mob) {
        double d = mob.lodPlayerDistSq;
        int b = 0;
        while (b < SIM_BAND_BOUNDS.length && d >= SIM_BAND_BOUNDS[b]) b++;
        simBandTicks[b]++;
        if (mob.m_5448_() != null) simBandCombatTicks[b]++;
    }

    /** Drains the counters into one row: per-band ticks, per-band combat ticks, then
     *  promotions, active wanderers, combat hits, KO-freeze ticks, ranged shots, rally
     *  starts and demotions. Everything except the live wanderer count is reset. */
    public static long[] telemetry() {
        int n = simBandTicks.length;
        // With five bands the row is 17 long: 0–4 are band ticks, 5–9 combat ticks, and 10–16 the
        // counters in the order below.
        long[] out = new long[2 * n + 7];
        for (int i = 0; i < n; i++) {
            out[i] = simBandTicks[i];
            out[n + i] = simBandCombatTicks[i];
            simBandTicks[i] = 0;
            simBandCombatTicks[i] = 0;
        }
        out[2 * n] = simPromotions;
        out[2 * n + 1] = simWanderActive;
        out[2 * n + 2] = simCombatHits;
        out[2 * n + 3] = simKoFreezeTicks;
        out[2 * n + 4] = simRangedShots;
        out[2 * n + 5] = simRallyStarts;
        out[2 * n + 6] = simDemotions;
        simPromotions = 0;
        simCombatHits = 0;
        simKoFreezeTicks = 0;
        simRangedShots = 0;
        simRallyStarts = 0;
        simDemotions = 0;
        return out;
    }
}
