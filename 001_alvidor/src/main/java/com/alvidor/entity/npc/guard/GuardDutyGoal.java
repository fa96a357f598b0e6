package com.alvidor.entity.npc.guard;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.territory.Territories;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.Vec3;

/**
 * Duty routine for guards, chosen by guard slot:
 * <ul>
 * <li>slot &lt; 100: stand at the post. Slots 40..99 (shop guards) sleep at night in a bed
 * of the post's lot, except a barman, who stays at his post.</li>
 * <li>slot 100..199: walk the city's perimeter waypoints ({@link CityPlan#perimeterWps}).</li>
 * <li>slot 200 and up: wander between street samples.</li>
 * </ul>
 */
public class GuardDutyGoal extends Goal {

    private static final double WALK = 0.85;
    /** Unreachable-tick count after which the current target is given up. */
    private static final int STUCK_THRESHOLD = 4;
    /** Repath delay after giving up on an unreachable post. */
    private static final int STUCK_BACKOFF = 400;

    private final KenshiMobBase mob;
    private CityPlan plan;
    /** Post-lot shop type; a BARMAN stays at his post through the night instead of going
     *  to bed ({@see #tickShopSleep}). Lazily scanned once. */
    private CityPlan.ShopType shopType;
    private boolean shopTypeScanned = false;
    private int wpIndex = -1;
    private int repath = 0;
    /** Ticks to linger before picking the next street target. */
    private int wanderCd = 0;
    private int[] wanderTarget = null;

    public GuardDutyGoal(KenshiMobBase mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (mob.brain().role() != BehaviorRole.GUARD) return false;
        if (mob.brain().guardHome().isEmpty()) return false;
        if (mob.isDown() || mob.isCrawling()) return false;
        // Unlike citizens there is no idle pause: a guard with a home and no live target always
        // runs this goal.
        return mob.m_5448_() == null || !mob.m_5448_().m_6084_();  // not busy with a live target
    }

    @Override
    public boolean m_8045_() { return m_8036_(); }

    @Override
    public void m_8037_() {
        mob.m_6858_(false);   // walk, don't sprint
        int slot = mob.brain().guardSlot();
        // Shop guards (except a barman) go to bed at night.
        if (slot >= 40 && slot < 100 && shopType() != CityPlan.ShopType.BARMAN) {
            long t = mob.m_9236_().m_46468_() % 24000L;
            if (t >= 13000L && t <= 23500L) { tickShopSleep(); return; }
        }
        if (mob.m_5803_()) mob.m_5796_();   // day: whoever woke out of a bed stands up and goes to post
        if (slot < 100)          tickPost();
        else if (slot < 200)     tickPerimeter();
        else                     tickWander();
    }

    private BlockPos shopBed = null;
    /**
     * Set before scanning, so a lot without beds is not rescanned. shopBed then stays null and the
     * guard stands at his post.
     */
    private boolean bedScanned = false;

    /** Shop guard during the night: walk to (and sleep in) a bed inside the post's lot,
     *  found once by scanning the lot. Without a bed he just stands at his post. */
    private void tickShopSleep() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return;
        if (!bedScanned) {
            bedScanned = true;
            BlockPos post = BlockPos.m_122022_(mob.brain().guardPost());
            CitySites.City c = Territories.cityAt(sl, post.m_123341_(), post.m_123343_());
            if (c != null) {
                CityPlan.Lot lot = CityPlan.of(c, sl.m_7328_()).lotAt(post.m_123341_(), post.m_123343_());
                if (lot != null) {
                    List<BlockPos> beds = new ArrayList<>();
                    var mp = new BlockPos.MutableBlockPos();
                    // Lot bounds are inclusive and only y from post-2 to post+3 is scanned. Only
                    // HEAD halves count, so each bed appears once.
                    for (int x = lot.x0(); x <= lot.x1(); x++)
                        for (int z = lot.z0(); z <= lot.z1(); z++)
                            for (int y = post.m_123342_() - 2; y <= post.m_123342_() + 3; y++) {
                                mp.m_122178_(x, y, z);
                                BlockState st = sl.m_8055_(mp);
                                if (st.m_60734_() instanceof BedBlock
                                        && st.m_61143_(BedBlock.f_49440_) == BedPart.HEAD)
                                    beds.add(mp.m_7949_());
                            }
                    // Slot parity picks the second or third bed found, so guards sharing a
                    // lot spread out; with fewer beds the last one is taken.
                    int idx = 1 + (mob.brain().guardSlot() - 40) % 2;
                    if (beds.size() > idx) shopBed = beds.get(idx);
                    else if (!beds.isEmpty()) shopBed = beds.get(beds.size() - 1);
                }
            }
        }
        BlockPos target = shopBed != null ? shopBed : BlockPos.m_122022_(mob.brain().guardPost());
        double distSq = mob.m_20275_(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5);
        // 4.0 squared is 2 blocks.
        if (distSq > 4.0) {
            if (--repath <= 0) {
                repath = 25;
                mob.locomotion.request(new MoveIntent(new Vec3(
                        target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5),
                        Urgency.PATROL, WALK).withSteering(false));
            }
            return;
        }
        mob.locomotion.hold();
        if (shopBed != null && !mob.m_5803_()
                && sl.m_8055_(shopBed).m_60734_() instanceof BedBlock) {
            mob.m_5802_(shopBed);
        }
    }

    private void tickPost() {
        BlockPos post = BlockPos.m_122022_(mob.brain().guardPost());
        double distSq = mob.m_20275_(post.m_123341_() + 0.5, post.m_123342_(), post.m_123343_() + 0.5);
        if (distSq <= 4.0) { mob.locomotion.hold(); return; }
        // Unreachable post: stand still and back off for a long while before trying again.
        if (mob.locomotion.unreachableTicks() >= STUCK_THRESHOLD) {
            mob.locomotion.hold();
            if (--repath <= 0) repath = STUCK_BACKOFF;
            return;
        }
        if (--repath <= 0) {
            repath = 20;
            mob.locomotion.request(new MoveIntent(new Vec3(
                    post.m_123341_() + 0.5, post.m_123342_(), post.m_123343_() + 0.5),
                    Urgency.PATROL, WALK).withSteering(false));
        }
    }

    private void tickPerimeter() {
        CityPlan p = plan();
        if (p == null) return;
        if (wpIndex < 0) {
            // Stagger the starting waypoint by slot so the squad doesn't clump on one spot.
            wpIndex = ((mob.brain().guardSlot() - 100) * 2) % 8;
        }
        int[] wp = p.perimeterWps[wpIndex];
        double dx = wp[0] + 0.5 - mob.m_20185_();
        double dz = wp[1] + 0.5 - mob.m_20189_();
        // Waypoint reached, or it can't be reached: move on to the next one.
        if (dx * dx + dz * dz < 9.0 || mob.locomotion.unreachableTicks() >= STUCK_THRESHOLD) {
            wpIndex = (wpIndex + 1) % 8;
            // Zero so the next waypoint is requested on the next tick.
            repath = 0;
            return;
        }
        if (--repath <= 0) {
            repath = 30;
            // Waypoints are x,z pairs, so the current Y is kept.
            mob.locomotion.request(new MoveIntent(new Vec3(
                    wp[0] + 0.5, mob.m_20186_(), wp[1] + 0.5),
                    Urgency.PATROL, WALK).withSteering(false));
        }
    }

    /** Walk the streets: stroll to a random street sample, linger a while, pick another. */
    private void tickWander() {
        CityPlan p = plan();
        if (p == null || p.streetSamples.isEmpty()) return;
        if (wanderTarget != null) {
            double dx = wanderTarget[0] + 0.5 - mob.m_20185_();
            double dz = wanderTarget[1] + 0.5 - mob.m_20189_();
            if (dx * dx + dz * dz < 6.0) {
                wanderTarget = null;
                // Lingers 100..299 ticks.
                wanderCd = 100 + mob.m_217043_().m_188503_(200);
            } else if (mob.locomotion.unreachableTicks() >= STUCK_THRESHOLD) {
                // Unreachable: abandon it and try another sample a beat later.
                wanderTarget = null;
                wanderCd = 20;
            } else if (--repath <= 0) {
                // A little slower than the patrol pace.
                repath = 30;
                // 0.765 is 0.9 × WALK.
                mob.locomotion.request(new MoveIntent(new Vec3(
                        wanderTarget[0] + 0.5, mob.m_20186_(), wanderTarget[1] + 0.5),
                        Urgency.PATROL, 0.765).withSteering(false));
            }
            return;
        }
        // wanderCd starts at 0, so the first target is picked immediately.
        if (--wanderCd > 0) return;
        // Random draw; the previous sample can be chosen again.
        wanderTarget = p.streetSamples.get(mob.m_217043_().m_188503_(p.streetSamples.size()));
        repath = 0;   // issue on the next tick
    }

    @Override
    public void m_8041_() {
        // Get up if the goal ends while still in bed.
        if (mob.m_5803_()) mob.m_5796_();
    }

    private CityPlan plan() {
        // Null is not cached, so the lookup is retried on each call.
        if (plan != null) return plan;
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return null;
        BlockPos anchor = BlockPos.m_122022_(mob.brain().guardPost());
        CitySites.City c = Territories.cityAt(sl, anchor.m_123341_(), anchor.m_123343_());
        if (c == null) return null;
        plan = CityPlan.of(c, sl.m_7328_());
        return plan;
    }

    /** Cached post-lot shop type for this guard (see {@link #shopType} field doc). */
    private CityPlan.ShopType shopType() {
        if (shopTypeScanned) return shopType;
        // Set before the plan lookup, so a null plan on the first call leaves shopType null for
        // good.
        shopTypeScanned = true;
        CityPlan p = plan();
        if (p == null) return null;
        BlockPos post = BlockPos.m_122022_(mob.brain().guardPost());
        CityPlan.Lot lot = p.lotAt(post.m_123341_(), post.m_123343_());
        if (lot != null) shopType = lot.shopType();
        return shopType;
    }

}
