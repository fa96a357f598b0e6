package com.alvidor.entity.npc.guard;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.territory.Territories;
import com.alvidor.util.LoadedChunks;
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
 * Duty movement for GUARD-role mobs, picked by slot band. Slots below 100 and 600–699 hold a post,
 * 100–199 walk the perimeter, and all others walk the patrol beat. Only the MOVE flag is taken, so
 * goals with other flags can run alongside.
 */
public class GuardDutyGoal extends Goal {

    private static final double WALK = 0.85;
    // Unreachable ticks before giving up on a target, and the repath backoff then.
    private static final int STUCK_THRESHOLD = 4;
    /**
     * The backoff of 400 ticks is 20 seconds.
     */
    private static final int STUCK_BACKOFF = 400;

    private final KenshiMobBase mob;
    private CityPlan plan;

    // Shop type of the post's lot, resolved once.
    private CityPlan.ShopType shopType;
    private boolean shopTypeScanned = false;
    // Perimeter
    private int wpIndex = -1;
    private int repath = 0;

    // Patrol beat
    private int beatIndex = -1;
    private int beatDir = 1;
    private int checkTicks = 0;

    public GuardDutyGoal(KenshiMobBase mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        // Only the GUARD role owns this goal.
        if (mob.brain().role() != BehaviorRole.GUARD) return false;
        // No home city: nothing to guard.
        if (mob.brain().guardHome().isEmpty()) return false;
        if (mob.isDown() || mob.isCrawling()) return false;
        // An absent or dead target lets duty resume.
        return mob.m_5448_() == null || !mob.m_5448_().m_6084_();
    }

    /**
     * Continuing reuses the start test, so duty stops as soon as a live target appears.
     */
    public boolean m_8045_() { return m_8036_(); }

    @Override
    public void m_8037_() {
        mob.m_6858_(false);

        int shift = mob.brain().guardSlot();
        // Shopkeepers (slots 40–99) sleep at night, except the barman.
        if (shift >= 40 && shift < 100 && shopType() != CityPlan.ShopType.BARMAN) {
            // Day time modulo 24000 gives the time of day. The sleep window is 13000 to 23500
            // inclusive.
            long t24 = mob.m_9236_().m_46468_() % 24000L;
            if (t24 >= 13000L && t24 <= 23500L) {
                tickShopSleep();
                return;
            }
        }
        // Outside the sleep window, any mob still asleep is woken before it moves.
        if (mob.m_5803_()) mob.m_5796_();

        // The below-100 band also covers shopkeepers during the day.
        if (shift < 100 || (shift >= 600 && shift < 700)) tickPost();      // find your post, hold it
        else if (shift < 200) tickPerimeter();            // walk the wall
        else tickWander();                                 // patrol the beat
    }

    /**
     * Waking on stop keeps a keeper from staying in bed once the goal ends.
     */
    public void m_8041_() { if (mob.m_5803_()) mob.m_5796_(); }

    /** The bed in the keeper's shop lot it sleeps on at night, scanned once
     *  near the post. Null = sleep at the post. */
    private BlockPos shopBed = null;
    private boolean bedScanned = false;

    // Pause at each beat stop: a minimum plus a random spread, in ticks.
    private static final int CHECK_MIN = 60, CHECK_SPREAD = 80;

    /** Whether every chunk the lot spans is loaded. */
    private static boolean lotLoaded(ServerLevel sl, CityPlan.Lot lot) {
        // The lot's block bounds are shifted by 4 to get the range of chunks it covers.
        for (int cx = lot.x0() >> 4; cx <= lot.x1() >> 4; cx++)
            for (int cz = lot.z0() >> 4; cz <= lot.z1() >> 4; cz++)
                if (!LoadedChunks.chunk(sl, cx, cz)) return false;
        return true;
    }

    private void tickShopSleep() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return;
        // Resolve this slot's shop bed once.
        if (!bedScanned) {
            bedScanned = true;
            BlockPos post = BlockPos.m_122022_(mob.brain().guardPost());
            CitySites.City c = Territories.cityAt(sl, post.m_123341_(), post.m_123343_());
            if (c != null) {
                CityPlan.Lot lot = CityPlan.of(c, sl.m_7328_())
                        .lotAt(post.m_123341_(), post.m_123343_());
                if (lot != null && !lotLoaded(sl, lot)) {
                    // Lot not fully loaded: scan again later rather than cache "no bed".
                    bedScanned = false;
                } else if (lot != null) {
                    List<BlockPos> beds = new ArrayList<>();
                    BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
                    // The scan runs from 2 below to 3 above the post height. Each hit is stored as
                    // an immutable copy because mp is reused for every block.
                    for (int x = lot.x0(); x <= lot.x1(); x++)
                    for (int z = lot.z0(); z <= lot.z1(); z++)
                    for (int y = post.m_123342_() - 2; y <= post.m_123342_() + 3; y++) {
                        mp.m_122178_(x, y, z);
                        BlockState st = sl.m_8055_(mp);
                        // Count each bed once, by its head half.
                        if (st.m_60734_() instanceof BedBlock
                                && st.m_61143_(BedBlock.f_49440_) == BedPart.HEAD)
                            beds.add(mp.m_7949_());
                    }
                    // Slots alternate between beds 1 and 2; fall back to the last bed.
                    int idx = 1 + (mob.brain().guardSlot() - 40) % 2;
                    // For example, slot 40 takes index 1 and slot 41 takes index 2. With two beds,
                    // slot 41 falls back to index 1. Index 0 is used only when it is the only bed.
                    if (beds.size() > idx) shopBed = beds.get(idx);
                    else if (!beds.isEmpty()) shopBed = beds.get(beds.size() - 1);
                }
            }
        }
        // Target the bed if found, else the post.
        BlockPos target = shopBed != null ? shopBed : BlockPos.m_122022_(mob.brain().guardPost());
        double d2 = mob.m_20275_(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5);
        // A squared distance of 4.0 means within 2 blocks.
        if (d2 > 4.0) {
            if (--repath <= 0) {
                // The move request is renewed every 25 ticks.
                repath = 25;
                mob.locomotion.request(new MoveIntent(new Vec3(target.m_123341_() + 0.5, target.m_123342_(),
                        target.m_123343_() + 0.5), Urgency.PATROL, WALK).withSteering(false));
            }
        } else {
            mob.locomotion.hold();
            // Lie on the bed itself if it is still there.
            if (shopBed != null && !mob.m_5803_()
                    && sl.m_8055_(shopBed).m_60734_() instanceof BedBlock)
                mob.m_5802_(shopBed);
        }
    }

    private void tickPost() {
        BlockPos post = BlockPos.m_122022_(mob.brain().guardPost());
        double d2 = mob.m_20275_(post.m_123341_() + 0.5, post.m_123342_(), post.m_123343_() + 0.5);
        // Within 2 blocks the guard counts as at its post.
        if (d2 <= 4.0) { mob.locomotion.hold(); return; }
        if (mob.locomotion.unreachableTicks() >= STUCK_THRESHOLD) {
            // Post unreachable: hold where we are.
            mob.locomotion.hold();
            // Back off: re-search only rarely.
            if (--repath <= 0) repath = STUCK_BACKOFF;
            return;
        }
        if (--repath <= 0) {
            // The move request is renewed every 20 ticks.
            repath = 20;
            mob.locomotion.request(new MoveIntent(new Vec3(post.m_123341_() + 0.5, post.m_123342_(),
                    post.m_123343_() + 0.5), Urgency.PATROL, WALK).withSteering(false));
        }
    }

    private void tickPerimeter() {
        CityPlan p = plan(); if (p == null) return;
        // For example, slots 100, 101, 102 and 103 start at waypoints 0, 2, 4 and 6, and slot 104
        // wraps to 0. The modulo assumes 8 waypoints.
        if (wpIndex < 0) wpIndex = (mob.brain().guardSlot() - 100) * 2 % 8;
        int[] wp = p.perimeterWps[wpIndex];
        double dx = wp[0] + 0.5 - mob.m_20185_(), dz = wp[1] + 0.5 - mob.m_20189_();
        // Within 3 blocks the guard advances. Resetting repath to 0 requests the next waypoint on
        // the following tick.
        if (dx * dx + dz * dz < 9.0) { wpIndex = (wpIndex + 1) % 8; repath = 0; return; }
        // An unreachable waypoint is skipped rather than waited on.
        if (mob.locomotion.unreachableTicks() >= STUCK_THRESHOLD) { wpIndex = (wpIndex + 1) % 8; repath = 0; return; }
        if (--repath <= 0) {
            repath = 30;
            // Waypoints carry only x and z, so the target keeps the mob's own height.
            mob.locomotion.request(new MoveIntent(new Vec3(wp[0] + 0.5, mob.m_20186_(), wp[1] + 0.5),
                    Urgency.PATROL, WALK).withSteering(false));
        }
    }

    private void tickWander() {
        CityPlan p = plan(); if (p == null) return;
        List<int[]> beat = p.patrolBeat();
        // Returning on an empty beat also keeps floorMod below from dividing by zero.
        if (beat.isEmpty()) return;
        // Spread start points and alternate directions between beat walkers.
        if (beatIndex < 0 || beatIndex >= beat.size()) {
            int slot = mob.brain().guardSlot() - 200;
            // Multiplying by 7919 scatters neighbouring slots across the beat. For example, with
            // 10 stops slots 200, 201 and 202 start at 0, 9 and 8.
            beatIndex = Math.floorMod(slot * 7919, beat.size());
            beatDir = (slot & 1) == 0 ? 1 : -1;
        }
        int[] cp = beat.get(beatIndex);
        double dx = cp[0] + 0.5 - mob.m_20185_(), dz = cp[1] + 0.5 - mob.m_20189_();
        if (dx * dx + dz * dz < 4.0) {   // AT a stop: look around, then walk on
            // Roll a pause once per stop, hold and look toward the stop's look-at point.
            if (checkTicks <= 0) checkTicks = CHECK_MIN + mob.m_217043_().m_188503_(CHECK_SPREAD);
            mob.locomotion.hold();
            // cp[2] and cp[3] are the look-at x and z, taken at the mob's own eye height.
            mob.m_21563_().m_24946_(cp[2] + 0.5, mob.m_20188_(), cp[3] + 0.5);
            if (--checkTicks <= 0) {
                beatIndex = Math.floorMod(beatIndex + beatDir, beat.size());
                repath = 0;
            }
            return;
        }
        if (mob.locomotion.unreachableTicks() >= STUCK_THRESHOLD) { beatIndex = Math.floorMod(beatIndex + beatDir, beat.size()); repath = 0; return; }
        if (--repath <= 0) {
            repath = 30;
            mob.locomotion.request(new MoveIntent(new Vec3(cp[0] + 0.5, mob.m_20186_(), cp[1] + 0.5),
                    Urgency.PATROL, WALK * 0.9).withSteering(false));
        }
    }

    private CityPlan plan() {
        // The plan is cached once a city is found.
        if (plan != null) return plan;
        if (mob.m_9236_() instanceof ServerLevel sl) {
            BlockPos anchor = BlockPos.m_122022_(mob.brain().guardPost());
            CitySites.City c = Territories.cityAt(sl, anchor.m_123341_(), anchor.m_123343_());
            if (c == null) return null;   // no city here yet — retry next tick
            plan = CityPlan.of(c, sl.m_7328_());
            return plan;
        }
        return null;
    }

    private CityPlan.ShopType shopType() {
        if (shopTypeScanned) return shopType;
        shopTypeScanned = true;
        CityPlan p = plan();
        if (p == null) return null;
        BlockPos post = BlockPos.m_122022_(mob.brain().guardPost());
        CityPlan.Lot lot = p.lotAt(post.m_123341_(), post.m_123343_());
        if (lot != null) shopType = lot.shopType();
        return shopType;
    }
}
