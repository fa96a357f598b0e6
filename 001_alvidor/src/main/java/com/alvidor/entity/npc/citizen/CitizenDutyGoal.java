package com.alvidor.entity.npc.citizen;

import com.alvidor.block.door.SlidingDoor;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.siege.SiegeDirector;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryData;
import com.alvidor.worldgen.city.BuildingGraph;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.phys.Vec3;

/**
 * Day-to-night civilian pattern (dynamic-world citizens).
 *
 * <p>During the <b>night</b> a citizen goes home: walks to their assigned bed (the guard post)
 * and goes to sleep, and the door of the building whose lot holds that bed (see {@link
 * BuildingGraph#nearestDoor}) is <em>locked</em> once ({@link SlidingDoor#npcSetLocked}).
 *
 * <p>During the <b>day</b> the door is unlocked and opened again, and the citizen wanders
 * between street samples of the city plan that lie outside any land claim, lingering a
 * while at each one. If a <b>siege</b> is on, the citizen instead runs back to the home
 * post, shouting, and mills around it.
 *
 * <p>Door lookup is lazy ({@link #homeDoor()}) and done only once.
 */
public class CitizenDutyGoal extends Goal {

    private static final double WALK = 0.80;

    private final KenshiMobBase mob;
    /** This settlement's plan, resolved lazily and cached. */
    private CityPlan plan;
    /** Home door, resolved once. Null after {@code doorSearched}=true means none. */
    private BlockPos homeDoor;
    /**
     * Separates "not searched yet" from "searched, nothing found", since homeDoor is null in both
     * cases.
     */
    private boolean doorSearched = false;
    /** True while we've locked the door for tonight, so we lock only once per night. */
    private boolean lockedTonight = false;
    /**
     * Starts true so the first day tick neither unlocks nor opens a door this goal never locked.
     * Every night tick clears it.
     */
    private boolean unlockedToday = true;
    private int repath = 0;
    /** Current daytime wander target (street stop). */
    private int[] wanderTarget = null;
    /**
     * Game-time deadline for lingering; 0 means no pause. While it lies ahead, canUse fails, so
     * the goal stops and other goals may run.
     */
    private long pauseUntil = 0L;

    private boolean isPausedIdle() {
        return pauseUntil > 0L && mob.m_9236_().m_46467_() < pauseUntil;
    }

    public CitizenDutyGoal(KenshiMobBase mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        // Only citizens with a home post run the civilian routine.
        if (mob.brain().role() != BehaviorRole.CITIZEN) return false;
        if (mob.brain().guardHome().isEmpty()) return false;
        if (mob.isDown() || mob.isCrawling()) return false;
        if (mob.hasRepairTask()) return false;
        if (mob.m_5448_() != null && mob.m_5448_().m_6084_()) return false; // busy with a live target
        if (mob.isAlarmed()) return false;
        // A siege overrides the idle pause.
        if (mob.m_9236_() instanceof ServerLevel sl && underSiege(sl)) return true;
        return !isPausedIdle();
    }

    @Override
    public boolean m_8045_() { return m_8036_(); }

    @Override
    public void m_8041_() {
        // Get up if the goal ends while still in bed, e.g. when a target or alarm takes over.
        if (mob.m_5803_()) mob.m_5796_();
    }

    @Override
    public void m_8037_() {
        mob.m_6858_(false);   // walk, don't sprint
        // Siege wins over day/night: flee home instead of the normal routine.
        if (mob.m_9236_() instanceof ServerLevel sl && underSiege(sl)) {
            tickPanic(sl);
            return;
        }
        long t = mob.m_9236_().m_46468_() % 24000L;
        // Night is day-time 13000..23500 inclusive within the 24000-tick cycle. For example, time
        // 37000 gives 13000, which is night.
        boolean night = t >= 13000L && t <= 23500L;
        if (night) tickNight(); else tickDay();
    }

    private int siegeCheck = 0;
    private boolean siegeCached = false;

    /** Whether {@link SiegeDirector} reports a siege within 120 blocks of the home post.
     *  Re-checked every 40 ticks and cached in between. */
    private boolean underSiege(ServerLevel sl) {
        // Counts calls, not ticks. canUse, canContinueToUse and tick all call this, so the cache
        // can refresh sooner than every 40 ticks. It starts at 0, so the first call checks at
        // once.
        if (--siegeCheck <= 0) {
            siegeCheck = 40;
            plan();   // ensures the lazy CityPlan cache is built (also reused by tickDay)
            var bed = BlockPos.m_122022_(mob.brain().guardPost());
            siegeCached = SiegeDirector.isUnderSiege(sl, bed, 120);
        }
        return siegeCached;
    }

    private int panicSay = 0;
    private int panicMillCd = 0;

    /**
     * Panic: wake up, sprint back to the home post while shouting now and then, and once
     * there keep moving to random spots around it.
     */
    private void tickPanic(ServerLevel sl) {
        if (mob.m_5803_()) mob.m_5796_();
        mob.m_6858_(true);   // sprint while fleeing

        var bed = BlockPos.m_122022_(mob.brain().guardPost());
        double distSq = mob.m_20275_(bed.m_123341_() + 0.5, bed.m_123342_(), bed.m_123343_() + 0.5);

        if (--panicSay <= 0) {
            // Next shout comes after 60..179 calls.
            panicSay = 60 + mob.m_217043_().m_188503_(120);
            mob.say(Component.m_237113_(
                    switch (mob.m_217043_().m_188503_(4)) {
                        case 0 -> "Нас обстреливают!";
                        case 1 -> "В укрытие, скорее!";
                        case 2 -> "Стены не выдержат!";
                        default -> "Помогите!";
                    }));
        }

        // Walk to the post first, then MILL there: a small random circle around it so they
        // don't all stack on one block.
        if (distSq > 9.0) {   // 3m
            if (--repath <= 0) {
                // Repaths every 15 ticks, quicker than the 30 used at night and the 20 used by
                // day.
                repath = 15;
                mob.locomotion.request(new MoveIntent(
                        new Vec3(bed.m_123341_() + 0.5, bed.m_123342_(), bed.m_123343_() + 0.5),
                        Urgency.PATROL, 1.35).withSteering(false));
            }
            return;
        }
        // Circle-milling around the post: periodically re-target a random spot within
        // 2 blocks so the crowd spreads out instead of huddling.
        if (--panicMillCd > 0) return;
        // Next mill target comes after 20..49 ticks. The counter starts at 0, so the first one is
        // picked on arrival.
        panicMillCd = 20 + mob.m_217043_().m_188503_(30);
        // dx and dz each fall in -2..2, so mill targets stay within a 5x5 square around the post.
        int dx = mob.m_217043_().m_188503_(5) - 2;
        int dz = mob.m_217043_().m_188503_(5) - 2;
        mob.locomotion.request(new MoveIntent(
                new Vec3(bed.m_123341_() + 0.5 + dx, bed.m_123342_(),
                        bed.m_123343_() + 0.5 + dz),
                Urgency.PATROL, 1.2).withSteering(false));
    }

    private void tickNight() {
        // Cleared on every night tick so that the next day tick unlocks and reopens the door.
        unlockedToday = false;
        var bed = BlockPos.m_122022_(mob.brain().guardPost());
        double distSq = mob.m_20275_(bed.m_123341_() + 0.5, bed.m_123342_(), bed.m_123343_() + 0.5);
        // 6.0 squared is about 2.45 blocks.
        if (distSq > 6.0) {   // not home yet
            if (--repath <= 0) {
                repath = 30;
                mob.locomotion.request(new MoveIntent(new Vec3(
                        bed.m_123341_() + 0.5, bed.m_123342_(), bed.m_123343_() + 0.5), Urgency.PATROL, WALK)
                        .withSteering(false));
            }
            return;
        }
        // Home: lock the door once and sleep in the bed.
        mob.locomotion.hold();
        if (!lockedTonight) {
            BlockPos door = homeDoor();
            if (door != null && mob.m_9236_() instanceof ServerLevel sl
                    && sl.m_8055_(door).m_60734_() instanceof SlidingDoor sd) {
                sd.npcSetLocked(sl, door, true);
            }
            // Set even when no sliding door is found, so the lookup and lock are not attempted
            // again until the next night.
            lockedTonight = true;
        }
        // Sleeps only if the post block really is a bed; otherwise the citizen just holds there.
        if (!mob.m_5803_() && mob.m_9236_().m_8055_(bed).m_60734_() instanceof BedBlock) {
            mob.m_5802_(bed);
        }
    }

    private void tickDay() {
        // Reset so the next night locks the door again.
        lockedTonight = false;
        if (mob.m_5803_()) mob.m_5796_();   // wake
        if (!unlockedToday) {
            BlockPos door = homeDoor();
            if (door != null && mob.m_9236_() instanceof ServerLevel sl
                    && sl.m_8055_(door).m_60734_() instanceof SlidingDoor sd) {
                sd.npcSetLocked(sl, door, false);
                // Open the door again for the day.
                sd.mobToggle(sl, door, true);
            }
            unlockedToday = true;
        }
        // Wander the streets: stroll to a street sample, linger, pick another one.
        CityPlan p = plan();
        // With no plan or no street samples, the citizen keeps the goal but stands idle.
        if (p == null || p.streetSamples.isEmpty()) return;

        if (wanderTarget != null) {
            double dx = wanderTarget[0] + 0.5 - mob.m_20185_();
            double dz = wanderTarget[1] + 0.5 - mob.m_20189_();
            // Horizontal distance only, about 2.45 blocks.
            if (dx * dx + dz * dz < 6.0) {
                // Arrived: linger a while.
                wanderTarget = null;
                // Lingers 200..599 ticks.
                pauseUntil = mob.m_9236_().m_46467_() + 200L + mob.m_217043_().m_188503_(400);
            } else {
                double tx = wanderTarget[0] + 0.5, tz = wanderTarget[1] + 0.5;
                if (--repath <= 0) {
                    repath = 20;
                    // Samples carry only x and z, so the current Y is used as the target height.
                    mob.locomotion.request(new MoveIntent(new Vec3(tx, mob.m_20186_(), tz),
                            Urgency.PATROL, WALK).withSteering(false));
                }
            }
            return;
        }
        // Pick a new spot outside any land claim; after four failed tries, pause briefly
        // and try again later.
        int[] pick = null;
        // Up to four random draws; the same sample may come up more than once.
        for (int attempt = 0; attempt < 4; attempt++) {
            int[] cand = p.streetSamples.get(mob.m_217043_().m_188503_(p.streetSamples.size()));
            // Off a server level, the claim check is skipped and the first draw is taken.
            if (!(mob.m_9236_() instanceof ServerLevel sl)
                    || TerritoryData.get(sl).claimAt(cand[0], cand[1]) == null) {
                pick = cand;
                break;
            }
        }
        if (pick == null) { pauseUntil = mob.m_9236_().m_46467_() + 100L; return; }   // surrounded by claims; retry shortly
        wanderTarget = pick;
        // Zero so the move request goes out on the next tick.
        repath = 0;
    }

    /**
     * This citizen's home door — the door of the building whose lot contains their bed
     * ({@code guard_post}). Resolved once and cached; null if there's no plan / lot /
     * city / door.
     */
    private BlockPos homeDoor() {
        if (doorSearched) return homeDoor;
        // Set before any check, so a lookup that fails for any reason is never retried.
        doorSearched = true;
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return null;
        BlockPos bed = BlockPos.m_122022_(mob.brain().guardPost());
        CityPlan p = plan();
        if (p == null) return null;
        CityPlan.Lot lot = p.lotAt(bed.m_123341_(), bed.m_123343_());
        if (lot == null) return null;
        CitySites.City c = Territories.cityAt(sl, bed.m_123341_(), bed.m_123343_());
        if (c == null) return null;
        homeDoor = BuildingGraph.nearestDoor(sl, c, p, lot, bed);
        return homeDoor;
    }

    /** This settlement's block plan (streets + lots), cached, or {@code null} if not a live site. */
    private CityPlan plan() {
        // Only a non-null plan is cached; a null result is recomputed on every call.
        if (plan != null) return plan;
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return null;
        BlockPos bed = BlockPos.m_122022_(mob.brain().guardPost());
        CitySites.City c = Territories.cityAt(sl, bed.m_123341_(), bed.m_123343_());
        if (c == null) return null;
        plan = CityPlan.of(c, sl.m_7328_());
        return plan;
    }
}
