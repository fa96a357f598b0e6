package com.alvidor.entity.ai;

import com.alvidor.city.CityData;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.KenshiSpeech;
import com.alvidor.entity.siege.SiegeDirector;
import com.alvidor.util.LoadedChunks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Makes unowned citizens, and guards near their post, restore blocks recorded
 * as damaged in their city's {@link CityData}.
 *
 * A damage must age {@link #REPAIR_TIMEOUT} ticks before it is picked, and only
 * blocks in loaded chunks whose state differs from the stored original are
 * considered. Workers split the damages by claiming repair sectors.
 */
public class CitizenRepairGoal<T extends KenshiMobBase> extends Goal {

    /** A damage must age this long before anyone dares walk over to it. */
    public static final long REPAIR_TIMEOUT = 300L;

    /** A guard only repairs blocks within this distance of its guard post. */
    private static final int GUARD_POST_REPAIR_R = 24;

    /** Most mobs that may be assigned to the same damaged block at once. */
    public static final int MAX_REPAIR_CREW = 4;

    /** Squared horizontal reach from which a block can be restored. */
    private static final double REACH_H_SQ = 2.5 * 2.5;
    /** Blocks above and below the mob's feet a repair can still be done from. */
    private static final int REACH_UP = 6;
    private static final int REACH_DOWN = 4;
    /** With no player close by, damages within this squared distance are
     *  restored directly while the mob walks towards its target. */
    private static final double AURA_R_SQ = 5.0 * 5.0;
    private static final int AURA_SWING_INT = 8;
    private static final double AURA_SPEED = 0.8;
    /** Any player within this distance of the target disables the direct restore. */
    private static final int AURA_PLAYER_R = 48;
    /** Siege check radius around the target for the direct restore. */
    private static final int AURA_SIEGE_R = 160;
    private static final int AURA_SCAN_INTERVAL = 5;
    /** Walking speed, and how often we scan for a new task. */
    private static final double REACH_SPEED = 1.3;
    private static final int SCAN_INTERVAL  = 60;
    /** Ticks spent standing at the block before it is actually restored. */
    private static final int WORK_DURATION = 10;
    /** Barely-moving ticks before a task is abandoned for another. */
    private static final int GIVE_UP_TICKS = 100;
    /** How long an abandoned block is avoided before it may be tried again. */
    private static final int FAIL_MEMORY = 600;
    /** Hard cap on a single repair trip measured from assignment. */
    private static final int MAX_TASK_TICKS = 400;
    /** Remembered-failures cap; the oldest entries are dropped first. */
    private static final int FAIL_CAP = 8;

    private final T mob;
    /**
     * A value of -1 means not yet working. The first increment gives 0, which triggers a swing
     * right away.
     */
    private int workTicks = -1;
    /** Consecutive barely-moving evaluations while following a repair path. */
    private int stuckTicks;
    /** Ticks spent on the current repair trip from assignment. */
    private int taskTicks;
    /** Recently abandoned blocks (packed position to expiry tick), so they are
     *  not picked again right away. */
    private final java.util.LinkedHashMap<Long, Long> failed = new java.util.LinkedHashMap<>();
    /** Repair-sector reservation state. */
    private int sectorX, sectorZ;
    private boolean hasSector;
    private double lastX, lastZ;

    public CitizenRepairGoal(T mob) {
        this.mob = mob;
        this.m_7021_(java.util.EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /**
     * True if the mob is allowed to do any background repairing at all: it must
     * have no owner and not stand in a beacon-owned territory. Citizens always
     * qualify; guards only with a guard post and no siege around them.
     */
    private boolean mayRepair() {
        // An owned mob never repairs, whatever its role.
        if (mob.getOwnerUUID().isPresent()) return false;
        if (mob.m_9236_() instanceof ServerLevel psl
                && com.alvidor.territory.Territories.beaconOwnerAt(psl,
                    mob.m_146903_(), mob.m_146907_()) != null) return false;
        if (mob.isCitizen()) return true;
        if (mob.brain().role() != com.alvidor.entity.npc.BehaviorRole.GUARD) return false;
        if (mob.brain().guardPost() == 0L) return false;                 // no guard post
        // Off the server the siege check is skipped, and a guard with a post qualifies.
        return !(mob.m_9236_() instanceof ServerLevel sl) || !SiegeDirector.isUnderSiege(sl, mob.m_20183_(), 160);
    }

    /**
     * Citizens may repair anywhere in their city; guards only within
     * {@link #GUARD_POST_REPAIR_R} of their guard post.
     */
    private boolean inMyArea(BlockPos pos) {
        if (mob.isCitizen()) return true;
        BlockPos post = BlockPos.m_122022_(mob.brain().guardPost());
        // This is a squared distance in three dimensions from the post. 24 blocks gives a limit of
        // 576.
        return post.m_123331_(pos) <= (double) GUARD_POST_REPAIR_R * GUARD_POST_REPAIR_R;
    }

    @Override
    public boolean m_8036_() {
        if (!mayRepair()) return false;
        // A KO'd mob lies in the road: not a worker and not a defender.
        if (mob.isKnockedOut()) return false;
        if (mob.m_5448_() != null) return false;
        // Already committed to a task: keep going to completion.
        if (mob.hasRepairTask()) return true;
        // Scan for a new task only on this mob's staggered scan tick, server side.
        if (mob.f_19797_ % SCAN_INTERVAL != mob.m_19879_() % SCAN_INTERVAL) return false;
        if (mob.m_9236_().m_5776_()) return false;
        return tryAssignRepair();
    }

    @Override
    public boolean m_8045_() {
        // Keep going until the block is restored. If it turns out to be
        // unreachable the walk self-times-out in m_8037_ and the task is released.
        return mob.hasRepairTask() && mob.m_5448_() == null && !mob.isKnockedOut();
    }

    @Override
    public void m_8056_() {
        workTicks = -1;
        taskTicks = 0;
        navigateToRepair();
    }

    /** Abandon the current block and remember it, so this mob does not re-pick it next scan. */
    private void giveUp(BlockPos target) {
        // The block stays excluded while now < expiry, which is exactly FAIL_MEMORY (600) ticks
        // after giving up.
        failed.put(target.m_121878_(), mob.m_9236_().m_46467_() + FAIL_MEMORY);
        while (failed.size() > FAIL_CAP) failed.remove(failed.keySet().iterator().next());
        stuckTicks = 0;
        cleanup();
        if (!mob.m_9236_().m_5776_() && tryAssignRepair()) { taskTicks = 0; navigateToRepair(); }
    }

    /** True if this block was recently given up on and must not be picked yet. */
    private boolean isFailed(BlockPos pos, long now) {
        Long until = failed.get(pos.m_121878_());
        return until != null && now < until;
    }

    @Override
    public void m_8037_() {
        BlockPos target = mob.getRepairPos();
        BlockState original = mob.getRepairBlock();
        if (target == null || original == null) { mob.clearRepair(); return; }

        // Already restored (player beat us to it, growth, etc.) — nothing to do.
        if (mob.m_9236_().m_8055_(target).equals(original)) {
            // The record is removed on the server only. The cast relies on that check.
            if (!mob.m_9236_().m_5776_())
                CityData.get((ServerLevel) mob.m_9236_()).removeDamage(mob.getCityOriginLong(), target);
            cleanup();
            // Chains straight into the next task without waiting for this mob's scan tick, with
            // the work and trip counters reset.
            if (!mob.m_9236_().m_5776_() && tryAssignRepair()) { workTicks = -1; taskTicks = 0; navigateToRepair(); }
            return;
        }

        // No player close by and no siege: restore damages around the mob
        // directly while it walks, instead of working block by block.
        if (!mob.m_9236_().m_5776_() && auraAllowed(target)) {
            auraTick((ServerLevel) mob.m_9236_(), target);
            return;
        }

        mob.m_20275_(target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5);

        taskTicks++;
        // Block-space reach: horizontal centre distance and a vertical band, so
        // a house's upper story can be rebuilt while standing on the floor inside it.
        double hx = target.m_123341_() + 0.5 - mob.m_20185_();
        double hz = target.m_123343_() + 0.5 - mob.m_20189_();
        double hDistSq = hx * hx + hz * hz;
        double dy = target.m_123342_() - mob.m_20186_();
        // dy is measured from the block's bottom to the mob's feet. With feet at y=64, blocks from
        // y=60 up to y=70 are in reach. Horizontally the mob must be within 2.5 blocks of the
        // block's centre column.
        boolean inReach = hDistSq <= REACH_H_SQ && dy <= REACH_UP && dy >= -REACH_DOWN;

        if (!inReach) {
            workTicks = -1;
            mob.m_20260_(false);
            mob.m_6858_(true);
            navigateToRepair();
            // A repair trip must not strand the mob forever: if it has barely
            // moved for ~5 s, or the trip takes too long, abandon the block so
            // the scan hands it another one (the failed list keeps this block
            // off the next pick).
            double moved = Math.abs(mob.m_20185_() - lastX) + Math.abs(mob.m_20189_() - lastZ);
            lastX = mob.m_20185_(); lastZ = mob.m_20189_();
            if (moved < 0.02) {
                if (++stuckTicks >= GIVE_UP_TICKS) {
                    giveUp(target);
                }
            } else { stuckTicks = 0; if (taskTicks >= MAX_TASK_TICKS) { giveUp(target); } }
            return;
        }

        // Reached it — stop, look at the block, swing the arm periodically, and
        // once the work is done put the block back.
        stuckTicks = 0;
        mob.m_6858_(false);
        mob.locomotion.hold();
        mob.m_21563_().m_24950_(target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5, 30.0f, 30.0f);
        mob.m_20260_(true);
        workTicks++;
        // Swings on work ticks 0 and 8 within the 10-tick work period.
        if (workTicks % 8 == 0) mob.m_6674_(net.minecraft.world.InteractionHand.MAIN_HAND);

        if (workTicks >= WORK_DURATION) {
            // If the mob stands inside the block's box, step aside to the
            // block's side and retry placement on the next tick.
            net.minecraft.world.phys.AABB blockBox = new net.minecraft.world.phys.AABB(target);
            // The mob's box is shrunk by 0.1 first, so merely touching the block's faces does not
            // count as standing inside it.
            if (mob.m_20191_().m_82400_(-0.1).m_82381_(blockBox)) {
                // The step-aside spot is the centre of the block one step towards +X from the
                // target.
                mob.locomotion.request(new com.alvidor.entity.ai.locomotion.MoveIntent(
                    new net.minecraft.world.phys.Vec3(target.m_123341_() + 1.5, target.m_123342_(),
                            target.m_123343_() + 0.5), com.alvidor.entity.ai.locomotion.Urgency.WORK, 1.3));
                // One tick short of WORK_DURATION, so the next increment retries placement at once
                // instead of repeating the whole work period.
                workTicks = WORK_DURATION - 1;
                return;
            }
            // Restore with the stored state, placing both halves of beds and doors.
            placeRestored(mob.m_9236_(), target, original);
            mob.say(KenshiSpeech.citizenRepair(mob.getRng()));
            if (!mob.m_9236_().m_5776_()) {
                // Drop the record, then restore a few more damages already in reach.
                ServerLevel sl = (ServerLevel) mob.m_9236_();
                CityData cd = CityData.get(sl);
                cd.removeDamage(mob.getCityOriginLong(), target);
                placeNearbyCluster(sl, cd, target);
            }
            cleanup();
            if (!mob.m_9236_().m_5776_() && tryAssignRepair()) { workTicks = -1; taskTicks = 0; navigateToRepair(); }
        }
    }

    @Override
    public void m_8041_() {
        cleanup();
        // The sector is released only when the goal stops, not in cleanup(). The claim therefore
        // survives from one repair to the next.
        if (!mob.m_9236_().m_5776_()) releaseSector(mob.getCityOriginLong());
    }

    private void cleanup() {
        mob.clearRepair();
        mob.m_20260_(false);
        mob.m_6858_(false);
        mob.locomotion.hold();
        workTicks = -1;
    }

    /** Extra damages each repair task may restore as a bonus. */
    private static final int CLUSTER_BONUS = 3;

    /** After fixing one block, restore up to {@link #CLUSTER_BONUS} more
     *  damages, nearest first, that are within reach right now. */
    private void placeNearbyCluster(ServerLevel level, CityData cd, BlockPos justPlaced) {
        long cityLong = mob.getCityOriginLong();
        long now = level.m_46467_();
        java.util.List<com.alvidor.city.PendingDamage> damages = cd.getDamagesCopy(cityLong);
        if (damages.isEmpty()) return;
        double reachHSq = REACH_H_SQ;
        // Sorting nearest first means that when more than CLUSTER_BONUS damages are in reach, the
        // closest ones are restored.
        damages.sort(java.util.Comparator.comparingDouble(
            d -> mob.m_20275_(d.pos.m_123341_() + 0.5, d.pos.m_123342_() + 0.5, d.pos.m_123343_() + 0.5)));
        int done = 0;
        for (com.alvidor.city.PendingDamage d : damages) {
            if (done >= CLUSTER_BONUS) break;
            if (d.pos.equals(justPlaced)) continue;
            // A damage not old enough, failed, or out of current reach stays a
            // normal task — the bonus only takes the easy follow-ups.
            if (now - d.tickAdded < REPAIR_TIMEOUT) continue;
            if (isFailed(d.pos, now)) continue;
            if (!LoadedChunks.block(level, d.pos)) continue;
            // Records whose block is already back are dropped, and they do not use up a bonus
            // slot.
            if (level.m_8055_(d.pos).equals(d.original)) { cd.removeDamage(cityLong, d.pos); continue; }
            double hx = d.pos.m_123341_() + 0.5 - mob.m_20185_();
            double hz = d.pos.m_123343_() + 0.5 - mob.m_20189_();
            double dyc = d.pos.m_123342_() - mob.m_20186_();
            // This is the same reach test as in the main tick, measured from where the mob stands
            // now.
            if (hx * hx + hz * hz > reachHSq || dyc > REACH_UP || dyc < -REACH_DOWN) continue;
            placeRestored(level, d.pos, d.original);
            cd.removeDamage(cityLong, d.pos);
            done++;
        }
    }

    private boolean tryAssignRepair() {
        ServerLevel level = (ServerLevel) mob.m_9236_();
        CityData cityData = CityData.get(level);
        long cityLong = mob.getCityOriginLong();
        long now = level.m_46467_();

        // Candidate damages: aged, own-area, still broken, in a loaded chunk.
        java.util.List<com.alvidor.city.PendingDamage> damages = cityData.getDamagesCopy(cityLong);
        // Giving up the sector when the city has no damage lets other workers claim it.
        if (damages.isEmpty()) { releaseSector(cityLong); return false; }

        // Crew counts: how many mobs are already assigned to each repair spot.
        java.util.Map<Long, Integer> busyCounts = new java.util.HashMap<>();
        // Crews are counted only among mobs within 120 blocks horizontally and 32 vertically.
        // Assignments farther away do not count towards MAX_REPAIR_CREW.
        net.minecraft.world.phys.AABB scanBox = mob.m_20191_().m_82377_(120d, 32d, 120d);
        for (KenshiMobBase m : level.m_6443_(KenshiMobBase.class, scanBox,
                m -> m != mob && m.m_6084_() && m.getRepairPos() != null)) {
            busyCounts.merge(m.getRepairPos().m_121878_(), 1, Integer::sum);
        }

        // Reachable, missing, un-crewed candidates inside OUR area.
        java.util.List<com.alvidor.city.PendingDamage> ready = new java.util.ArrayList<>();
        for (com.alvidor.city.PendingDamage d : damages) {
            if (now - d.tickAdded < REPAIR_TIMEOUT) continue;   // grace period
            if (!LoadedChunks.block(level, d.pos)) continue;               // only loaded blocks
            if (isFailed(d.pos, now)) continue;                         // recently given up on
            if (level.m_8055_(d.pos).equals(d.original)) {              // already fine
                cityData.removeDamage(cityLong, d.pos);
                continue;
            }
            // crew cap and own area
            if (busyCounts.getOrDefault(d.pos.m_121878_(), 0) >= MAX_REPAIR_CREW
                    || !inMyArea(d.pos)) continue;
            ready.add(d);
        }
        if (ready.isEmpty()) { releaseSector(cityLong); return false; }

        if (hasSector) {
            // Refresh our claim; if it can no longer be held, the sector is lost.
            if (!RepairSectors.claim(cityLong, sectorX, sectorZ, mob.m_20148_(), now)) hasSector = false;
        }
        if (hasSector && !hasWorkIn(ready, sectorX, sectorZ)) {
            // Nothing in our sector is ready right now (grace period or crew
            // cap) — hold the sector while it still has pending damage instead
            // of hopping to another one; release it once none is left.
            if (sectorHasPendingDamage(damages, sectorX, sectorZ, now)) return false;
            releaseSector(cityLong);
        }
        if (!hasSector) {
            if (!pickSector(cityLong, ready, now)) return false;
        }

        // Nearest block within the sector.
        com.alvidor.city.PendingDamage best = null;
        double bestD = Double.MAX_VALUE;
        for (com.alvidor.city.PendingDamage d : ready) {
            if (!RepairSectors.sameSector(d.pos, sectorX, sectorZ)) continue;
            double dist = mob.m_20275_(d.pos.m_123341_() + 0.5, d.pos.m_123342_() + 0.5, d.pos.m_123343_() + 0.5);
            if (dist < bestD) { bestD = dist; best = d; }
        }
        if (best == null) { releaseSector(cityLong); return false; }
        mob.assignRepair(best.pos, best.original);
        return true;
    }

    private static boolean hasWorkIn(java.util.List<com.alvidor.city.PendingDamage> ready, int sx, int sz) {
        for (com.alvidor.city.PendingDamage d : ready) {
            if (RepairSectors.sameSector(d.pos, sx, sz)) return true;
        }
        return false;
    }

    /** True if any not-failed, loaded, still-broken damage sits in this sector
     *  and inside our area, regardless of grace period and crew — the signal
     *  that we should HOLD the sector instead of hopping to another one. */
    private boolean sectorHasPendingDamage(java.util.List<com.alvidor.city.PendingDamage> damages,
                                           int sx, int sz, long now) {
        ServerLevel level = (ServerLevel) mob.m_9236_();
        for (com.alvidor.city.PendingDamage d : damages) {
            if (!RepairSectors.sameSector(d.pos, sx, sz)) continue;
            if (isFailed(d.pos, now)) continue;
            if (!LoadedChunks.block(level, d.pos)) continue;
            if (!inMyArea(d.pos)) continue;
            if (level.m_8055_(d.pos).equals(d.original)) continue;
            return true;
        }
        return false;
    }

    /** Pick and claim the nearest available sector that has ready damages. */
    private boolean pickSector(long cityLong, java.util.List<com.alvidor.city.PendingDamage> ready, long now) {
        java.util.Map<Long, int[]> stat = new java.util.HashMap<>();     // key → {sx, sz, count}
        java.util.Map<Long, Double> nearest = new java.util.HashMap<>();
        for (com.alvidor.city.PendingDamage d : ready) {
            int sx = RepairSectors.sectorX(d.pos.m_123341_());
            int sz = RepairSectors.sectorZ(d.pos.m_123343_());
            // The sector X goes in the high 32 bits and the Z is masked to its low 32 bits, so a
            // negative Z cannot sign-extend into the X half. For example, sx=1 and sz=-1 give
            // 0x00000001_FFFFFFFF, and sector (1,-1) stays distinct from (-2,-1).
            long k = ((long) sx << 32) ^ (sz & 0xffffffffL);
            int[] cur = stat.computeIfAbsent(k, kk -> new int[]{sx, sz, 0});
            cur[2]++;
            double dist = mob.m_20275_(d.pos.m_123341_() + 0.5, d.pos.m_123342_() + 0.5, d.pos.m_123343_() + 0.5);
            nearest.merge(k, dist, Math::min);
        }
        long bestKey = 0; int bestCount = 0; double bestDist = Double.MAX_VALUE; boolean found = false;
        for (java.util.Map.Entry<Long, int[]> e : stat.entrySet()) {
            int[] v = e.getValue();
            if (!RepairSectors.available(cityLong, v[0], v[1], mob.m_20148_(), now)) continue;
            double dist = nearest.get(e.getKey());
            // Nearest sector wins; between equally near sectors, the one with
            // more ready damages.
            if (!found || dist < bestDist || (dist == bestDist && v[2] > bestCount)) {
                found = true; bestKey = e.getKey(); bestCount = v[2]; bestDist = dist;
            }
        }
        if (!found) return false;
        int[] v = stat.get(bestKey);
        // Availability and claiming are separate calls, so the claim can still be refused here. In
        // that case the mob gets no task until its next scan.
        if (!RepairSectors.claim(cityLong, v[0], v[1], mob.m_20148_(), now)) return false;
        sectorX = v[0]; sectorZ = v[1]; hasSector = true;
        return true;
    }

    private void releaseSector(long cityLong) {
        if (!hasSector) return;
        RepairSectors.release(cityLong, sectorX, sectorZ, mob.m_20148_());
        hasSector = false;
    }

    /**
     * True if damages may be restored directly (without the work animation at
     * each block): server side only, no siege around the target and no player
     * within {@link #AURA_PLAYER_R} of it.
     */
    private boolean auraAllowed(BlockPos target) {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
        if (SiegeDirector.isUnderSiege(sl, target, AURA_SIEGE_R)) return false;
        // Every player in the level is checked. Any player within 48 blocks (squared distance
        // under 2304) of the target disables the direct restore.
        for (net.minecraft.server.level.ServerPlayer p : sl.m_6907_())
            if (p.m_20183_().m_123331_(target) < (double) AURA_PLAYER_R * AURA_PLAYER_R) return false;
        return true;
    }

    /** One direct-restore tick: walk to the target and restore the damages
     *  within {@link #AURA_R_SQ} of the mob on the way. */
    private void auraTick(ServerLevel level, BlockPos target) {
        mob.m_6858_(false);
        mob.m_20260_(false);
        mob.locomotion.request(new com.alvidor.entity.ai.locomotion.MoveIntent(
            new net.minecraft.world.phys.Vec3(target.m_123341_() + 0.5, target.m_123342_(),
                    target.m_123343_() + 0.5),
            com.alvidor.entity.ai.locomotion.Urgency.WORK, AURA_SPEED));
        boolean healedNow = false;
        // Scans are staggered per mob so they don't all run on the same tick.
        if (mob.f_19797_ % AURA_SCAN_INTERVAL == mob.m_19879_() % AURA_SCAN_INTERVAL)
            healedNow = healNearby(level, CityData.get(level), mob.getCityOriginLong(), level.m_46467_());
        // Swing the arm periodically while blocks are being restored.
        workTicks++;
        // A swing needs a heal on this tick and workTicks on a multiple of 8. Heals run every 5
        // ticks, so both line up only once every 40 ticks of steady healing.
        if (healedNow && workTicks % AURA_SWING_INT == 0)
            mob.m_6674_(net.minecraft.world.InteractionHand.MAIN_HAND);
        taskTicks++;
        // Progress guard: give up when barely moving or when the trip takes too long.
        double moved = Math.abs(mob.m_20185_() - lastX) + Math.abs(mob.m_20189_() - lastZ);
        lastX = mob.m_20185_(); lastZ = mob.m_20189_();
        if (moved < 0.02) {
            if (++stuckTicks >= GIVE_UP_TICKS) giveUp(target);
        } else { stuckTicks = 0; if (taskTicks >= MAX_TASK_TICKS) { giveUp(target); } }
    }

    /** Restores every aged, loaded, own-area damage within {@link #AURA_R_SQ}
     *  of the mob. Returns true if any block was restored (drives the arm swing). */
    private boolean healNearby(ServerLevel level, CityData cd, long cityLong, long now) {
        java.util.List<com.alvidor.city.PendingDamage> damages = cd.getDamagesCopy(cityLong);
        if (damages.isEmpty()) return false;
        boolean healed = false;
        for (com.alvidor.city.PendingDamage d : damages) {
            if (now - d.tickAdded < REPAIR_TIMEOUT) continue;
            if (isFailed(d.pos, now)) continue;
            if (!inMyArea(d.pos)) continue;
            if (!LoadedChunks.block(level, d.pos)) continue;
            double dist = mob.m_20275_(d.pos.m_123341_() + 0.5, d.pos.m_123342_() + 0.5, d.pos.m_123343_() + 0.5);
            // The squared distance from the mob to the block's centre must be at most 25, which is
            // 5 blocks in any direction.
            if (dist > AURA_R_SQ) continue;
            // Crews are not checked here, so a block another mob is walking to can be restored by
            // this mob. That mob then finds it already restored and drops its task.
            if (level.m_8055_(d.pos).equals(d.original)) { cd.removeDamage(cityLong, d.pos); continue; }
            placeRestored(level, d.pos, d.original);
            cd.removeDamage(cityLong, d.pos);
            healed = true;
        }
        return healed;
    }

    /**
     * Put a stored original block back. The record holds only one position and
     * its half/part property, so beds and two-high doors are placed as both
     * halves to avoid leaving a dangling half.
     */
    public static void placeRestored(Level level, BlockPos pos, BlockState st) {
        if (st.m_60734_() instanceof net.minecraft.world.level.block.BedBlock) {
            // `pos` is the recorded half; derive the foot and place foot and head.
            net.minecraft.core.Direction facing = st.m_61143_(net.minecraft.world.level.block.BedBlock.f_54117_);
            net.minecraft.world.level.block.state.properties.BedPart part =
                st.m_61143_(net.minecraft.world.level.block.BedBlock.f_49440_);
            // The head lies one step along facing from the foot. A recorded head half therefore
            // gives its foot one step back: with facing north and the head at z=10, the foot is at
            // z=11.
            BlockPos foot = (part == net.minecraft.world.level.block.state.properties.BedPart.FOOT) ? pos : pos.m_121945_(facing.m_122424_());
            BlockState footSt = st.m_61124_(net.minecraft.world.level.block.BedBlock.f_49440_, net.minecraft.world.level.block.state.properties.BedPart.FOOT);
            // Flag 3 updates neighbours and sends the change to clients, for both halves.
            level.m_7731_(foot, footSt, 3);
            level.m_7731_(foot.m_121945_(facing), footSt.m_61124_(net.minecraft.world.level.block.BedBlock.f_49440_, net.minecraft.world.level.block.state.properties.BedPart.HEAD), 3);
            return;
        }
        // Only states with the half property are treated as two-high doors. Anything else falls
        // through to a single placement.
        if (st.m_61138_(BlockStateProperties.f_61401_)
                && (st.m_60734_() instanceof net.minecraft.world.level.block.DoorBlock
                    || st.m_60734_() instanceof com.alvidor.block.door.KenshiDoorBlock)) {
            // two-high door (vanilla or ours): derive the lower half from the
            // recorded one and place both halves from it.
            BlockPos lower = st.m_61143_(BlockStateProperties.f_61401_)
                    == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER
                    ? pos : pos.m_7495_();
            BlockState lowerSt = st.m_61124_(BlockStateProperties.f_61401_,
                    net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER);
            level.m_7731_(lower, lowerSt, 3);
            level.m_7731_(lower.m_7494_(),
                    lowerSt.m_61124_(BlockStateProperties.f_61401_,
                    net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER), 3);
            return;
        }
        level.m_7731_(pos, st, 3);
    }

    /** Walk towards the block currently assigned for repair. */
    private void navigateToRepair() {
        BlockPos target = mob.getRepairPos();
        if (target != null)
            mob.locomotion.request(new com.alvidor.entity.ai.locomotion.MoveIntent(
                new net.minecraft.world.phys.Vec3(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5),
                com.alvidor.entity.ai.locomotion.Urgency.WORK, 1.3D));
    }
}
