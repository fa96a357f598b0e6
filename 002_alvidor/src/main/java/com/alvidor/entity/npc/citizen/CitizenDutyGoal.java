/*
 * Drives a citizen's routine by picking one of three modes each tick. In panic mode, triggered by
 * a siege or city alarm near its guardPost, it runs home and mills around there. In night mode it
 * walks to that post, holds there, locks the home door once and may bed down. In day mode it
 * unlocks the door once, then either follows a live PeaceOrder or wanders between random street
 * samples with random pauses. The city plan and home door are looked up lazily and cached. The
 * siege answer is reused for 40 calls. The flags lockedTonight and unlockedToday pair up so each
 * day/night switch locks or unlocks the door at most once.
 */
package com.alvidor.entity.npc.citizen;

import com.alvidor.block.door.SlidingDoor;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.guard.CityAlarm;
import com.alvidor.mob.overmind.PeaceOrder;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryData;
import com.alvidor.war.siege.Besieged;
import com.alvidor.worldgen.city.BuildingGraph;
import com.alvidor.worldgen.city.CityIndex;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

public class CitizenDutyGoal extends Goal {

    /**
     * ARRIVE_ORDER is compared against squared distances, so it works as an arrival radius of
     * about 2.45 blocks (the square root of 6). It is used for orders, the bed and wander targets.
     */
    private static final double WALK = 0.8;
    private static final double ARRIVE_ORDER = 6.0;

    private final KenshiMobBase mob;

    private CityPlan plan;
    private BlockPos homeDoor;
    /**
     * Set on the first homeDoor() call whatever the result, so a failed (null) lookup is never
     * retried by this goal instance.
     */
    private boolean doorSearched = false;

    /**
     * unlockedToday starts true, so a goal created in daytime skips the unlock step. The first
     * night tick clears it, and the next day tick unlocks and sets it again. lockedTonight works
     * the same way for the lock step.
     */
    private boolean lockedTonight = false;
    private boolean unlockedToday = true;

    /**
     * Shared by every mode. Each mode decrements it and issues a move request only at zero, so
     * after a mode switch the first request can wait for the leftover count.
     */
    private int repath = 0;

    /**
     * Street sample {x, z} being walked to by day; null means a new one is picked on the next day
     * tick.
     */
    private int[] wanderTarget = null;

    /**
     * Absolute game time until which wandering pauses; 0 means no pause. The start test fails
     * while paused unless an order is live, so the goal stops.
     */
    private long pauseUntil = 0;

    private boolean isPausedIdle() {
        return pauseUntil > 0 && mob.m_9236_().m_46467_() < pauseUntil;
    }

    public CitizenDutyGoal(KenshiMobBase mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (mob.brain().role() != BehaviorRole.CITIZEN) return false;
        if (mob.brain().guardHome().isEmpty()) return false;
        if (mob.isDown() || mob.isCrawling()) return false;
        if (mob.hasRepairTask()) return false;
        if (mob.m_5448_() != null && mob.m_5448_().m_6084_()) return false;
        if (mob.isAlarmed()) return false;
        // A siege or alarm overrides the stay-put test below, so the citizen still panics while
        // standing on its order point.
        if (mob.m_9236_() instanceof ServerLevel sl && underSiege(sl)) return true;
        // Being inside the order's arrival radius by day drops the goal, which frees the MOVE
        // flag.
        if (orderedStayPut()) return false;
        // A live order keeps the goal running even during a wander pause.
        return order() != null || !isPausedIdle();
    }

    private PeaceOrder order() {
        return mob.peace.live(mob.m_9236_().m_46467_());
    }

    /**
     * True only by day, after the door has been unlocked, for an order with a point, when the
     * horizontal squared distance is under 6. For example, 1.5 blocks off in both x and z gives
     * 4.5, which counts as arrived.
     */
    private boolean orderedStayPut() {
        PeaceOrder o = order();
        if (o == null || !o.hasPoint() || isNight() || !unlockedToday || mob.m_5803_()) return false;
        double dx = o.x() - mob.m_20185_(), dz = o.z() - mob.m_20189_();
        return dx * dx + dz * dz < ARRIVE_ORDER;
    }

    /**
     * Time modulo 24000 from 13000 to 23500 inclusive is night. For example, 36000 becomes 12000
     * (day) and 37000 becomes 13000 (night).
     */
    private boolean isNight() {
        long t = mob.m_9236_().m_46468_() % 24000L;
        return t >= 13000L && t <= 23500L;
    }

    @Override
    public boolean m_8045_() {
        // Continuing uses the same test, so a wander pause or any other failing start condition
        // stops the goal.
        return m_8036_();
    }

    @Override
    public void m_8041_() {
        if (mob.m_5803_()) mob.m_5796_();
    }

    @Override
    public void m_8037_() {
        // Cleared on every tick; only the panic branch sets it back to true.
        mob.m_6858_(false);
        if (mob.m_9236_() instanceof ServerLevel sl && underSiege(sl)) { tickPanic(sl); return; }
        if (isNight()) tickNight(); else tickDay();
    }

    private int siegeCheck = 0;
    private boolean siegeCached = false;
    private boolean cityAlarmCached = false;

    // Re-evaluated every 40 ticks; a city alarm counts as a siege for citizens.
    private boolean underSiege(ServerLevel sl) {
        // The counter drops once per call. Starting from 0, the first call recomputes and the next
        // 39 return the cached value. Both the start test and the tick call this, so the interval
        // counts calls, not ticks.
        if (--siegeCheck > 0) return siegeCached;
        siegeCheck = 40;
        plan();
        BlockPos bed = BlockPos.m_122022_(mob.brain().guardPost());
        siegeCached = Besieged.under(sl, bed, 120);
        // The alarm is consulted only when no siege is found, so cityAlarmCached tells tickPanic
        // which kind of lines to speak.
        cityAlarmCached = !siegeCached && CityAlarm.citizenHides(mob, sl);
        siegeCached |= cityAlarmCached;
        return siegeCached;
    }

    private int panicSay = 0;
    private int panicMillCd = 0;
    private void tickPanic(ServerLevel sl) {
        if (mob.m_5803_()) mob.m_5796_();
        mob.m_6858_(true);
        BlockPos home = BlockPos.m_122022_(mob.brain().guardPost());
        double distSq = mob.m_20275_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5);
        // Speech repeats after 60 plus a random draw bounded by 120 ticks. An alarm picks one of
        // three translation keys; a siege picks one of four fixed lines.
        if (--panicSay <= 0) {
            panicSay = 60 + mob.m_217043_().m_188503_(120);
            if (cityAlarmCached) {
                mob.say(Component.m_237115_("alvidor.speech.citizen.alarm_" + mob.m_217043_().m_188503_(3)));
            } else {
                String s = switch (mob.m_217043_().m_188503_(4)) {
                    case 0 -> "Нас обстреливают!"; case 1 -> "В укрытие, скорее!";
                    case 2 -> "Стены не выдержат!"; default -> "Помогите!";
                };
                mob.say(Component.m_237113_(s));
            }
        }
        // Farther than 3 blocks (9 squared), the citizen heads home at speed 1.35 and re-requests
        // every 15 ticks.
        if (distSq > 9.0) {
            if (--repath <= 0) {
                repath = 15;
                mob.locomotion.request(new MoveIntent(new Vec3(home.m_123341_() + 0.5, home.m_123342_(),
                        home.m_123343_() + 0.5), Urgency.PATROL, 1.35).withSteering(false));
            }
            return;
        }
        // Once home, it moves to a point offset by -2 to +2 blocks from the home centre. For
        // example, draws of 4 and 0 give offsets +2 and -2.
        if (--panicMillCd > 0) return;
        panicMillCd = 20 + mob.m_217043_().m_188503_(30);
        int dx = mob.m_217043_().m_188503_(5) - 2;
        int dz = mob.m_217043_().m_188503_(5) - 2;
        mob.locomotion.request(new MoveIntent(new Vec3(home.m_123341_() + 0.5 + dx,
                home.m_123342_(), home.m_123343_() + 0.5 + dz), Urgency.PATROL, 1.2).withSteering(false));
    }

    private void tickNight() {
        // Cleared so the next day tick runs the unlock step.
        unlockedToday = false;
        BlockPos bed = BlockPos.m_122022_(mob.brain().guardPost());
        double distSq = mob.m_20275_(bed.m_123341_() + 0.5, bed.m_123342_(), bed.m_123343_() + 0.5);
        if (distSq > ARRIVE_ORDER) {
            if (--repath <= 0) {
                repath = 30;
                mob.locomotion.request(new MoveIntent(new Vec3(bed.m_123341_() + 0.5, bed.m_123342_(),
                        bed.m_123343_() + 0.5), Urgency.PATROL, WALK).withSteering(false));
            }
            return;
        }
        mob.locomotion.hold();
        // The lock is attempted once per night. lockedTonight is set even when no SlidingDoor is
        // found.
        if (!lockedTonight) {
            BlockPos door = homeDoor();
            if (door != null && mob.m_9236_() instanceof ServerLevel sl
                    && sl.m_8055_(door).m_60734_() instanceof SlidingDoor sd) {
                sd.npcSetLocked(sl, door, true);
            }
            lockedTonight = true;
        }
        // Bedding down is tried only if CityIndex accepts the block at guardPost as a sleeping
        // place.
        if (!mob.m_5803_() && CityIndex.isSleepingPlace(mob.m_9236_().m_8055_(bed))) {
            mob.m_5802_(bed);
        }
    }

    private void tickDay() {
        lockedTonight = false;
        if (mob.m_5803_()) mob.m_5796_();

        if (!unlockedToday) {
            BlockPos door = homeDoor();
            if (door != null && mob.m_9236_() instanceof ServerLevel sl
                    && sl.m_8055_(door).m_60734_() instanceof SlidingDoor sd) {
                sd.npcSetLocked(sl, door, false);
                sd.mobToggle(sl, door, true);
            }
            unlockedToday = true;
        }

        PeaceOrder ordered = order();
        // A live order replaces wandering; followOrder clears the wander target and pause.
        if (ordered != null) { followOrder(ordered); return; }

        CityPlan p = plan();
        // Without a plan or street samples nothing happens, and no pause is set, so this check
        // repeats every tick.
        if (p == null || p.streetSamples.isEmpty()) return;

        if (wanderTarget != null) {
            double dx = wanderTarget[0] + 0.5 - mob.m_20185_();
            double dz = wanderTarget[1] + 0.5 - mob.m_20189_();
            // On arrival a pause of 200 plus a draw bounded by 400 ticks starts, which makes the
            // start test fail until it ends.
            if (dx * dx + dz * dz < ARRIVE_ORDER) {
                wanderTarget = null;
                pauseUntil = mob.m_9236_().m_46467_() + 200 + mob.m_217043_().m_188503_(400);
            } else {
                // Samples hold only x and z, so the request keeps the mob's current height.
                double tx = wanderTarget[0] + 0.5, tz = wanderTarget[1] + 0.5;
                if (--repath <= 0) {
                    repath = 20;
                    mob.locomotion.request(new MoveIntent(new Vec3(tx, mob.m_20186_(), tz),
                            Urgency.PATROL, WALK).withSteering(false));
                }
            }
            return;
        }

        int[] pick = null;
        // Up to four random samples are tried. One is accepted if no territory claim covers it, or
        // at once when the level is not a ServerLevel.
        for (int attempt = 0; attempt < 4; attempt++) {
            int[] cand = p.streetSamples.get(mob.m_217043_().m_188503_(p.streetSamples.size()));
            if (!(mob.m_9236_() instanceof ServerLevel sl)
                    || TerritoryData.get(sl).claimAt(cand[0], cand[1]) == null) {
                pick = cand;
                break;
            }
        }
        // If all four are claimed, the citizen pauses for 100 ticks before picking again.
        if (pick == null) { pauseUntil = mob.m_9236_().m_46467_() + 100; return; }
        wanderTarget = pick;
        // Zeroed so the next day tick sends the move request at once.
        repath = 0;
    }

    /**
     * Clears wandering and any pause. It then either holds in place for an order without a point,
     * or walks to the point, calling noteSaved each time a request goes out (every 30 ticks).
     */
    private void followOrder(PeaceOrder o) {
        wanderTarget = null;
        pauseUntil = 0;
        if (!o.hasPoint()) { mob.locomotion.hold(); return; }
        if (--repath <= 0) {
            repath = 30;
            mob.peace.noteSaved();
            mob.locomotion.request(new MoveIntent(new Vec3(o.x(), o.y(), o.z()),
                    Urgency.PATROL, WALK).withSteering(false));
        }
    }

    /**
     * Chain: bed position, then plan lot, then city, then BuildingGraph's nearest door for that
     * lot. Any missing link leaves homeDoor null for good, since doorSearched is already true.
     */
    private BlockPos homeDoor() {
        if (doorSearched) return homeDoor;
        doorSearched = true;
        if (mob.m_9236_() instanceof ServerLevel sl) {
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
        return null;
    }

    /**
     * Cached only when found; with no city at the post, the lookup repeats on every call.
     */
    private CityPlan plan() {
        if (plan != null) return plan;
        if (mob.m_9236_() instanceof ServerLevel sl) {
            BlockPos bed = BlockPos.m_122022_(mob.brain().guardPost());
            CitySites.City c = Territories.cityAt(sl, bed.m_123341_(), bed.m_123343_());
            if (c == null) return null;
            plan = CityPlan.of(c, sl.m_7328_());
            return plan;
        }
        return null;
    }
}
