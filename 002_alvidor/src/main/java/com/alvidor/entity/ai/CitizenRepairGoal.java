package com.alvidor.entity.ai;

import com.alvidor.city.CityData;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.ruin.PhantomBlockEntity;
import com.alvidor.ruin.PhantomIndex;
import com.alvidor.ruin.Ruin;
import com.alvidor.talk.TalkDirector;
import com.alvidor.talk.TalkEvent;
import com.alvidor.territory.Territories;
import com.alvidor.util.LoadedChunks;
import com.alvidor.war.siege.Besieged;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A citizen, or an unowned guard with a post, restores phantom ruin blocks in
 * its own city. Each phantom is walked to, struck, then restored. Repairers
 * claim sectors through {@link RepairSectors} so they spread out. When the
 * target is not under siege and no player is near, the mob instead restores
 * every phantom around it while walking to the target (aura mode).
 */
public class CitizenRepairGoal<T extends KenshiMobBase> extends Goal {

    private final T mob;
    /**
     * -1 means no work tick yet. The first tick in reach raises it to 0, which swings at once.
     */
    private int workTicks = -1;
    /**
     * Position on the previous tick, used by the stuck test. Only X and Z are kept, so moving
     * purely up or down counts as standing still.
     */
    private double lastX, lastZ;
    private int stuckTicks = 0;
    /** Ticks spent on the CURRENT phantom, reset on each fresh assignment.
     *  Walking toward it counts too. */
    private int taskTicks = 0;
    /** Phantoms given up on: every entry expires after {@value #FAIL_MEMORY}
     *  ticks and the map never exceeds {@value #FAIL_CAP} (oldest dropped). */
    private final LinkedHashMap<Long, Long> failed = new LinkedHashMap<>();

    // --- all tunables in one place ---
    public static final long REPAIR_TIMEOUT = 100L;
    /**
     * 2.5 blocks horizontally from the block centre. REACH_UP and REACH_DOWN bound the height from
     * the feet to the block base, so the box spans 4 below to 6 above.
     */
    private static final double REACH_H_SQ = 6.25;
    private static final int REACH_UP = 6;
    private static final int REACH_DOWN = 4;
    /** Aura repair: restores phantoms within 5 blocks, swinging every 8 ticks. */
    private static final double AURA_R_SQ = 25.0;
    private static final int AURA_R = 5;
    private static final int AURA_SWING_INT = 8;
    private static final double AURA_SPEED = 0.8;
    /** No aura while any player is this close. */
    private static final int AURA_PLAYER_R = 48;
    /** Siege check radius. */
    private static final int AURA_SIEGE_R = 160;
    /** Aura cadence: one scan per 5 ticks. */
    private static final int AURA_SCAN_INTERVAL = 5;
    private static final double REACH_SPEED = 1.3;
    private static final int SCAN_INTERVAL = 60;
    private static final int WORK_DURATION = 10;
    /** Ticks at ~zero movement before an assignment is dropped. */
    private static final int GIVE_UP_TICKS = 100;
    /** How long a given-up phantom is skipped, in ticks. */
    private static final int FAIL_MEMORY = 600;
    /**
     * Cap on ticks for one phantom while the mob keeps moving. At near-zero movement,
     * GIVE_UP_TICKS ends the task first.
     */
    private static final int MAX_TASK_TICKS = 400;
    private static final int FAIL_CAP = 8;
    /** Extra phantoms restored next to a finished one. */
    private static final int CLUSTER_BONUS = 3;
    /** Radius around a guard's post that it repairs in. */
    private static final int GUARD_POST_REPAIR_R = 24;

    /** The sector this citizen holds a repair claim on, so other citizens spread. */
    private int sectorX, sectorZ;
    /**
     * Cleared only by releaseSector and by a refused re-claim in tryAssignRepair.
     */
    private boolean hasSector = false;

    public CitizenRepairGoal(T mob) {
        this.mob = mob;
        // MOVE and LOOK are held, so goals needing either cannot run alongside this one.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Who repairs: never an owned mob and never on beacon-owned land. Citizens
     * always may; otherwise only a guard with a post, and not while its
     * position is under siege.
     */
    private boolean mayRepair() {
        // A PERSONAL crew is never a township repair crew.
        if (mob.getOwnerUUID().isPresent()) {
            return false;
        }
        // Beacon ownership is tested at the mob's own column, not at the phantom.
        if (mob.m_9236_() instanceof ServerLevel beaconLevel
                && Territories.beaconOwnerAt(beaconLevel, mob.m_146903_(), mob.m_146907_()) != null) {
            return false;
        }
        if (mob.isCitizen()) {
            return true;
        }
        if (mob.brain().role() != BehaviorRole.GUARD) {
            return false;
        }
        if (mob.brain().guardPost() == 0L) {
            return false;
        }
        // Off a server level the siege test is skipped and the guard may repair. The siege is
        // tested around the mob itself, with the 160-block radius.
        return !(mob.m_9236_() instanceof ServerLevel siegeLevel)
                || !Besieged.under(siegeLevel, mob.m_20183_(), AURA_SIEGE_R);
    }

    /** Citizens repair anywhere in their city; a guard only near its post. */
    private boolean inMyArea(BlockPos pos) {
        if (mob.isCitizen()) {
            return true;
        }
        BlockPos post = BlockPos.m_122022_(mob.brain().guardPost());
        // Squared comparison: 24 * 24 = 576. Only guards get here, since citizens returned above.
        return post.m_123331_(pos) <= (long) GUARD_POST_REPAIR_R * GUARD_POST_REPAIR_R;
    }

    @Override
    public boolean m_8036_() {
        // mayRepair is checked only here. A running goal keeps going even if the mob gains an
        // owner or a siege starts.
        if (!mayRepair()) {
            return false;
        }
        if (mob.isKnockedOut()) {
            return false;
        }
        // Defense first - an aggroed citizen fights, never looks for phantoms.
        if (mob.m_5448_() != null) {
            return false;
        }

        // Already have a phantom to walk to - start immediately.
        if (mob.hasRepairTask()) {
            return true;
        }

        // Check for new assignments every 60 ticks (3 seconds), staggered by entity ID
        if (mob.f_19797_ % SCAN_INTERVAL != mob.m_19879_() % SCAN_INTERVAL) {
            return false;
        }
        // Must stay before tryAssignRepair, which casts the level to ServerLevel.
        if (mob.m_9236_().m_5776_()) {
            return false;
        }

        return tryAssignRepair();
    }

    @Override
    public boolean m_8045_() {
        return mob.hasRepairTask()
                && mob.m_5448_() == null
                && !mob.isKnockedOut();
    }

    @Override
    public void m_8056_() {
        // Each start rewinds the swing counter and the per-phantom timer.
        workTicks = -1;
        taskTicks = 0;
        navigateToRepair();
    }

    /** Skip this phantom for {@value #FAIL_MEMORY} ticks and, if possible,
     *  send the citizen at the next phantom at once. */
    private void giveUp(BlockPos target) {
        // The value is the expiry tick. Re-putting a key keeps its old insertion slot, so a
        // phantom failed twice can still be the first evicted.
        failed.put(target.m_121878_(), mob.m_9236_().m_46467_() + FAIL_MEMORY);
        while (failed.size() > FAIL_CAP) {
            failed.remove(failed.keySet().iterator().next()); // oldest by insertion
        }
        stuckTicks = 0;
        // The task is cleared before re-assigning. If nothing is found, the task stays empty and
        // the goal ends, which releases the sector.
        cleanup();
        if (!mob.m_9236_().m_5776_() && tryAssignRepair()) {
            taskTicks = 0;
            navigateToRepair();
        }
    }

    /** Whether this phantom was given up on and is still being skipped. */
    private boolean isFailed(BlockPos pos, long now) {
        Long until = failed.get(pos.m_121878_());
        // Expired entries are not removed here. They stay until the cap pushes them out.
        return until != null && now < until;
    }

    @Override
    public void m_8037_() {
        BlockPos target = mob.getRepairPos();
        // Without a target or off the server, the task is dropped so the goal stops.
        if (target == null || !(mob.m_9236_() instanceof ServerLevel level)) {
            mob.clearRepair();
            return;
        }

        // Already healed by another source while we marched?
        if (!Ruin.isPhantom(level.m_8055_(target))) {
            cleanup();
            if (tryAssignRepair()) {
                workTicks = -1;
                taskTicks = 0;
                navigateToRepair();
            }
            return;
        }

        // Aura mode: restore phantoms around the mob while walking to the target.
        if (auraAllowed(target)) {
            auraTick(level, target);
            return;
        }

        // Counts only non-aura ticks. auraTick counts its own.
        taskTicks++;

        // Within reach?
        double hx = target.m_123341_() + 0.5 - mob.m_20185_();
        double hz = target.m_123343_() + 0.5 - mob.m_20189_();
        double dy = target.m_123342_() - mob.m_20186_();
        // Example: a block 2 east and 1 north of the mob gives 4 + 1 = 5, which is within 6.25. It
        // is in reach if its base is 4 below to 6 above the feet.
        boolean inReach = hx * hx + hz * hz <= REACH_H_SQ && dy <= REACH_UP && dy >= -REACH_DOWN;
        if (!inReach) {
            // Still marching: stand up and sprint toward the block.
            workTicks = -1;
            mob.m_20260_(false);
            mob.m_6858_(true);
            navigateToRepair();

            // Give up when stuck for GIVE_UP_TICKS, or after MAX_TASK_TICKS on
            // this phantom while moving.
            double moved = Math.abs(mob.m_20185_() - lastX) + Math.abs(mob.m_20189_() - lastZ);
            lastX = mob.m_20185_();
            lastZ = mob.m_20189_();
            if (moved < 0.02) {
                if (++stuckTicks >= GIVE_UP_TICKS) {
                    giveUp(target);
                }
            } else {
                stuckTicks = 0;
                if (taskTicks >= MAX_TASK_TICKS) {
                    giveUp(target);
                }
            }
            return;
        }
        // Reset once in reach, so working in place never counts as stuck.
        stuckTicks = 0;

        mob.m_6858_(false);
        mob.locomotion.hold();
        mob.m_21563_().m_24950_(
                target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5, 30, 30);

        mob.m_20260_(true);
        workTicks++;

        // Swings on work ticks 0 and 8.
        if (workTicks % 8 == 0) {
            mob.m_6674_(InteractionHand.MAIN_HAND);
        }

        // workTicks goes from -1 to 0 on the first tick in reach, so the restore comes on the 11th
        // tick there, at workTicks 10.
        if (workTicks < WORK_DURATION) return;

        // Standing inside the target block: step aside before restoring it.
        if (mob.m_20191_().m_82400_(-0.1).m_82381_(new AABB(target))) {
            mob.locomotion.request(new MoveIntent(new Vec3(
                    target.m_123341_() + 1.5, target.m_123342_(), target.m_123343_() + 0.5),
                    Urgency.WORK, 1.3));
            // On the next in-reach tick this reaches WORK_DURATION and retries the restore at
            // once, with no fresh 11-tick wind-up.
            workTicks = WORK_DURATION - 1;
            return;
        }

        // A failed restore is handled as a give-up, so the phantom is skipped for FAIL_MEMORY
        // ticks.
        if (!Ruin.restore(level, target)) {
            giveUp(target);
            return;
        }
        TalkDirector.fire(TalkEvent.REPAIRING, mob, null);

        // Runs before cleanup, measured from where the mob stands at the finished block.
        placeNearbyCluster(level, target);

        cleanup();

        // The block we just finished may have been the last phantom in THIS
        // sector. Immediately look for work anywhere in the city so the citizen
        // doesn't stand idle for the rest of the scan window.
        if (tryAssignRepair()) {
            workTicks = -1; // reset work animation for the new walk-to-repair phase
            taskTicks = 0;
            navigateToRepair();
        }
    }

    @Override
    public void m_8041_() {
        cleanup();
        if (!mob.m_9236_().m_5776_()) {
            // Every stop releases the claim, including the stop that follows a failed re-assign.
            releaseSector(mob.getCityOriginLong());
        }
    }

    private void cleanup() {
        mob.clearRepair();
        mob.m_20260_(false);
        mob.m_6858_(false);
        mob.locomotion.hold();
        workTicks = -1;
    }

    /** After finishing a block, restore up to {@value #CLUSTER_BONUS} of the
     *  nearest other phantoms within reach. */
    private void placeNearbyCluster(ServerLevel level, BlockPos justPlaced) {
        long now = level.m_46467_();
        List<BlockPos> near = PhantomIndex.near(mob.m_20183_(), CLUSTER_BONUS);
        // Nearest first, so the cap of CLUSTER_BONUS keeps the closest phantoms.
        near.sort(Comparator.comparingDouble(
                p -> mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5)));
        int done = 0;
        for (BlockPos p : near) {
            if (done >= CLUSTER_BONUS) {
                break;
            }
            if (p.equals(justPlaced) || !mine(level, p, now)) {
                continue;
            }
            double hx = p.m_123341_() + 0.5 - mob.m_20185_();
            double hz = p.m_123343_() + 0.5 - mob.m_20189_();
            double dy = p.m_123342_() - mob.m_20186_();
            // Same reach box as the main target, measured from the mob's current position.
            if (hx * hx + hz * hz > REACH_H_SQ || dy > REACH_UP || dy < -REACH_DOWN) {
                continue;
            }
            if (Ruin.restore(level, p)) {
                done++;
            }
        }
    }

    /**
     * Whether this mob may restore the phantom: not recently given up, in its
     * area and city, in a loaded chunk, and a phantom for at least 100 ticks.
     */
    private boolean mine(ServerLevel level, BlockPos p, long now) {
        if (isFailed(p, now) || !inMyArea(p)) {
            return false;
        }
        if (!CityData.get(level).inCity(mob.getCityOriginLong(), p.m_123341_(), p.m_123343_())) {
            return false;
        }
        if (!LoadedChunks.block(level, p)) {
            return false;
        }
        // Phantoms younger than 100 ticks are left alone, as are positions whose block entity is
        // no longer a phantom.
        return level.m_7702_(p) instanceof PhantomBlockEntity be
                && now - be.since() >= REPAIR_TIMEOUT;
    }

    /** Keep the held sector or claim the nearest free one, and assign its best phantom. */
    private boolean tryAssignRepair() {
        // Callers must be on the server side, or this cast fails.
        ServerLevel level = (ServerLevel) mob.m_9236_();
        long cityLong = mob.getCityOriginLong();
        long now = level.m_46467_();

        int[] ch = CityData.get(level).centerAndHalf(cityLong);
        // With no city bounds or no phantoms anywhere, any claim is given up so it does not hold a
        // sector.
        if (ch == null || PhantomIndex.count() == 0) {
            releaseSector(cityLong);
            return false;
        }

        // Keep a LIVE sector while it still has work. Finishing one task
        // must not make every other citizen converge on the same first block.
        if (hasSector && !RepairSectors.claim(cityLong, sectorX, sectorZ, mob.m_20148_(), now)) {
            hasSector = false;
        }
        if (hasSector) {
            BlockPos best = bestIn(level, sectorX, sectorZ, now);
            if (best != null) {
                return assign(level, best);
            }
            // Nothing assignable now, but work remains: keep the claim.
            if (sectorHasWork(level, sectorX, sectorZ, now)) {
                return false;
            }
            releaseSector(cityLong);
        }

        // Pick the nearest unclaimed phantom sector with available work.
        LongArrayList sectors = PhantomIndex.sectorsNear(ch[0], ch[1], ch[2]);
        // Order by distance from this citizen's live position.
        int half = 8;
        sectors.sort((x, y) -> Double.compare(sectorDist(x, half), sectorDist(y, half)));
        for (long k : sectors) {
            int sx = PhantomIndex.sectorXOf(k), sz = PhantomIndex.sectorZOf(k);
            // A pre-check only; claim below can still refuse.
            if (!RepairSectors.available(cityLong, sx, sz, mob.m_20148_(), now)) {
                continue;
            }
            BlockPos best = bestIn(level, sx, sz, now);
            // bestIn runs before claim, so a sector with nothing assignable is never claimed.
            if (best != null && RepairSectors.claim(cityLong, sx, sz, mob.m_20148_(), now)) {
                sectorX = sx;
                sectorZ = sz;
                hasSector = true;
                return assign(level, best);
            }
        }
        return false;
    }

    /** Squared distance from this citizen to the centre of a sector. */
    private double sectorDist(long k, int half) {
        double dx = PhantomIndex.sectorXOf(k) * 16 + half - mob.m_20185_();
        double dz = PhantomIndex.sectorZOf(k) * 16 + half - mob.m_20189_();
        return dx * dx + dz * dz;
    }

    /** Hand the phantom and its original block state to the mob. */
    private boolean assign(ServerLevel level, BlockPos p) {
        BlockState original = Ruin.originalAt(level, p);
        // With no original state nothing is assigned, and any sector claim is kept.
        if (original == null) {
            failed.put(p.m_121878_(), level.m_46467_() + FAIL_MEMORY);
            while (failed.size() > FAIL_CAP) {
                failed.remove(failed.keySet().iterator().next()); // oldest by insertion
            }
            return false;
        }
        mob.assignRepair(p, original);
        return true;
    }

    /** The lowest-cost phantom in the sector this mob may repair: squared
     *  distance plus four times its height, so lower blocks come first. */
    @Nullable
    private BlockPos bestIn(ServerLevel level, int sx, int sz, long now) {
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (long packed : PhantomIndex.inSector(sx, sz)) {
            BlockPos p = BlockPos.m_122022_(packed);
            if (!mine(level, p, now)) {
                continue;
            }
            // Example: at squared distance 9, a block at y 64 costs 9 + 256 = 265. One at y 65
            // must be under squared distance 5 to beat it. Only height differences matter, so
            // negative y works too.
            double d = mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5)
                    + p.m_123342_() * 4.0;
            if (d < bestD) {
                best = p;
                bestD = d;
            }
        }
        return best;
    }

    /** Does this sector still hold a phantom worth this citizen keeping the claim? */
    private boolean sectorHasWork(ServerLevel level, int sx, int sz, long now) {
        for (long packed : PhantomIndex.inSector(sx, sz)) {
            BlockPos p = BlockPos.m_122022_(packed);
            if (!isFailed(p, now) && inMyArea(p)
                    && CityData.get(level).inCity(mob.getCityOriginLong(), p.m_123341_(), p.m_123343_())) {
                return true;
            }
        }
        return false;
    }

    private void releaseSector(long cityLong) {
        // A no-op when no claim is held, so repeated calls do nothing.
        if (!hasSector) {
            return;
        }
        RepairSectors.release(cityLong, sectorX, sectorZ, mob.m_20148_());
        hasSector = false;
    }

    /** Aura mode only while the target is not besieged and no player is
     *  within {@value #AURA_PLAYER_R} blocks of it. */
    private boolean auraAllowed(BlockPos target) {
        if (!(mob.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        // Siege is tested around the target here, whereas mayRepair tests around the mob.
        if (Besieged.under(level, target, AURA_SIEGE_R)) {
            return false;
        }
        for (ServerPlayer player : level.m_6907_()) {
            // Squared: 48 * 48 = 2304. Every player in the level is checked.
            if (player.m_20183_().m_123331_(target) < (double) AURA_PLAYER_R * AURA_PLAYER_R) {
                return false;
            }
        }
        return true;
    }

    /** Walk toward the target, restoring every phantom within {@value #AURA_R}
     *  blocks on the scan cadence. */
    private void auraTick(ServerLevel level, BlockPos target) {
        mob.m_6858_(false);
        mob.m_20260_(false);
        mob.locomotion.request(new MoveIntent(new Vec3(
                target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5), Urgency.WORK, AURA_SPEED));
        // Only the scan is throttled; the walk is requested every tick.
        boolean healedNow = false;
        // Same id stagger as the assignment scan, on a 5-tick cycle.
        if (mob.f_19797_ % AURA_SCAN_INTERVAL == mob.m_19879_() % AURA_SCAN_INTERVAL) {
            long now = level.m_46467_();
            // Restore everything within reach together each scan.
            for (BlockPos p : PhantomIndex.near(mob.m_20183_(), AURA_R)) {
                if (mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5) > AURA_R_SQ) {
                    continue;
                }
                if (!mine(level, p, now)) {
                    continue;
                }
                if (Ruin.restore(level, p)) {
                    healedNow = true;
                }
            }
        }
        // Swing only when something was just restored.
        workTicks++;
        // Scans come every 5 ticks and allowed swings every 8. With both counters advancing each
        // tick they coincide once per 40 ticks, so aura swings happen at most that often.
        if (healedNow && workTicks % AURA_SWING_INT == 0) {
            mob.m_6674_(InteractionHand.MAIN_HAND);
        }
        // Same give-up rules as the walk-to-repair path.
        taskTicks++;
        double moved = Math.abs(mob.m_20185_() - lastX) + Math.abs(mob.m_20189_() - lastZ);
        lastX = mob.m_20185_();
        lastZ = mob.m_20189_();
        if (moved < 0.02) {
            if (++stuckTicks >= GIVE_UP_TICKS) {
                giveUp(target);
            }
        } else {
            stuckTicks = 0;
            if (taskTicks >= MAX_TASK_TICKS) {
                giveUp(target);
            }
        }
    }

    private void navigateToRepair() {
        BlockPos target = mob.getRepairPos();
        if (target != null) {
            mob.locomotion.request(new MoveIntent(new Vec3(
                    target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5), Urgency.WORK, REACH_SPEED));
        }
    }
}
