package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.item.KenshiItemCategory;
import com.alvidor.territory.ChestFilters;
import com.alvidor.territory.TerritoryChestRegistry;
import com.alvidor.util.Containers;
import com.alvidor.work.WorkDispatch;
import com.alvidor.work.WorkItems;
import com.alvidor.work.WorkPlan;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Sort cycle over the owner's territory chests. Each cycle the mob takes ONE
 * stack out of a source chest, walks to a destination chest, deposits the
 * matching stacks it carries, and re-runs the placement rule. When no move is
 * found, or a chest is gone, the cycle ends.
 *
 * <p>The rule: items belong in the chest whose majority category matches. A
 * chest's target category is its current majority item category; a stack moves
 * when its own category ({@link KenshiItemCategory#forSorting}) differs from
 * that target and another chest has the stack's category as its majority.
 *
 * <p>When the assigned Sort task names containers in its {@code from} slot, the
 * source chest must be one of them.
 *
 * <p>Yields to fight/warn/arrest.
 */
public class SortWorkGoal extends Goal {

    private static final int SCAN_INTERVAL = 200;        // ~10 s between task checks
    private static final double REACH_SQ = 2.5 * 2.5;    // near a source/dest chest

    private enum Phase { TAKE, DELIVER }

    private final KenshiMobBase mob;
    private BlockPos sourcePos;
    private BlockPos destPos;
    private KenshiItemCategory targetCategory;
    private Phase phase;
    /** Open/close handling for the chest being visited. */
    private final ChestVisit chestVisit = new ChestVisit();
    private int scanCd = 0;
    private int repath = 0;
    /** The assigned Sort task; its {@code from} slot limits the source chest. */
    @Nullable
    private WorkPlan.WorkTask task;

    public SortWorkGoal(KenshiMobBase mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl) || mob.isDown() || mob.isCrawling()) return false;
        if (mob.m_5448_() != null || mob.warnTargetId >= 0 || mob.arrestTargetId >= 0) return false;
        // Pre-decrement from a start of 0 lets the first check scan at once; after that only one
        // call in 200 gets past here. Calls that return earlier (down, crawling, fighting,
        // warning, arresting) don't advance the countdown.
        if (--scanCd > 0) return false;
        scanCd = SCAN_INTERVAL;
        if (!WorkDispatch.isDriven(mob, sl)) return false;
        task = WorkDispatch.taskFor(mob, sl, StationKind.SORT);
        if (task == null) return false;
        if (findWork(sl)) return true;
        // A Sort task exists, but the placement rule found no move this mob may make.
        WorkDispatch.noWork(mob, sl);
        return false;
    }

    @Override
    public boolean m_8045_() {
        // The goal lasts across cycles because finishCycle re-runs findWork. It ends only once no
        // move is left and sourcePos stays null.
        if (sourcePos == null || mob.isDown() || mob.m_5448_() != null) return false;
        return mob.m_9236_() instanceof ServerLevel sl && WorkDispatch.isDriven(mob, sl);
    }

    @Override
    public void m_8041_() {
        if (mob.m_9236_() instanceof ServerLevel sl) {
            // Close whichever chest the interrupted phase was visiting.
            chestVisit.close(sl, phase == Phase.DELIVER ? destPos : sourcePos);
        }
        sourcePos = null;
        destPos = null;
        targetCategory = null;
        phase = null;
        mob.locomotion.hold();
    }

    @Override
    public void m_8037_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl) || sourcePos == null || phase == null) return;
        if (phase == Phase.TAKE) tickTake(sl);
        else tickDeliver(sl);
    }

    private void tickTake(ServerLevel sl) {
        double d = mob.m_20275_(sourcePos.m_123341_() + 0.5, sourcePos.m_123342_() + 0.5, sourcePos.m_123343_() + 0.5);
        if (d > REACH_SQ) {
            walkTo(sourcePos);
            return;
        }
        mob.locomotion.hold();
        Container src = Containers.loaded(sl, sourcePos);
        if (src == null) { finishCycle(sl); return; }                // chest gone → idle
        // The visit can take more than one tick. Nothing is taken until arrive reports ready, and
        // the next tick retries.
        if (!chestVisit.arrive(sl, mob, sourcePos)) return;         // visit not ready yet
        SimpleContainer sack = mob.getPersonalInventory();
        boolean took = false;
        for (int i = 0; i < src.m_6643_(); i++) {
            ItemStack st = src.m_8020_(i);
            if (st.m_41619_()) continue;
            // Only the target category moves; other misplaced stacks in this chest wait for later
            // cycles.
            if (KenshiItemCategory.forSorting(st) != targetCategory) continue;
            if (ItemTransfer.moveOneStack(src, i, sack)) took = true;
            // Stops after the first matching slot even when the move fails. took then stays false
            // and the cycle ends.
            break;                                                   // one stack per cycle
        }
        // Close before switching to DELIVER so the next visit is to the destination.
        chestVisit.close(sl, sourcePos);
        if (!took) { sourcePos = null; return; }                 // nothing taken → goal ends, rescan later
        phase = Phase.DELIVER;
    }

    private void tickDeliver(ServerLevel sl) {
        double d = mob.m_20275_(destPos.m_123341_() + 0.5, destPos.m_123342_() + 0.5, destPos.m_123343_() + 0.5);
        if (d > REACH_SQ) {
            walkTo(destPos);
            return;
        }
        mob.locomotion.hold();
        Container dst = Containers.loaded(sl, destPos);
        // Destination gone: carried stacks stay in the personal inventory. A later delivery of the
        // same category also deposits them, since it moves every matching carried stack.
        if (dst == null) { finishCycle(sl); return; }
        if (!chestVisit.arrive(sl, mob, destPos)) return;
        SimpleContainer sack = mob.getPersonalInventory();
        // Deposit every carried stack of the target category.
        for (int i = 0; i < sack.m_6643_(); i++) {
            ItemStack st = sack.m_8020_(i);
            if (st.m_41619_() || KenshiItemCategory.forSorting(st) != targetCategory) continue;
            // The return value is ignored; whatever doesn't fit stays carried.
            ItemTransfer.moveOneStack(sack, i, dst);
        }
        chestVisit.close(sl, destPos);
        finishCycle(sl);
    }

    /** Cycle done — clear state, then immediately re-run placement for the next stack. */
    private void finishCycle(ServerLevel sl) {
        sourcePos = null;
        destPos = null;
        targetCategory = null;
        phase = null;
        // When this finds a move, the goal keeps running into a new TAKE. Otherwise sourcePos
        // stays null and the continue check ends it. noWork is not reported from here.
        findWork(sl);
    }

    private void walkTo(BlockPos pos) {
        // A request goes out on the first call, then once every 20 calls. The counter is shared by
        // both phases and never reset, so the first request toward the destination can wait up to
        // 19 calls.
        if (--repath > 0) return;
        repath = 20;
        mob.locomotion.request(new MoveIntent(
                new Vec3(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5),
                Urgency.WORK, 0.8).withSteering(false));
    }

    // ======================================================================
    // Work selection — placement rule
    // ======================================================================

    /** A located move: the source/destination chests and the category to sort. */
    private record Located(BlockPos sourcePos, BlockPos destPos, KenshiItemCategory category) {}

    /**
     * Picks the move the placement rule calls for with the nearest source chest
     * among the owner's chests, or {@code null} when every chest already holds
     * what belongs there (or there are no two usable chests).
     */
    @Nullable
    private static Located locate(KenshiMobBase mob, ServerLevel sl) {
        return locate(mob, sl, List.of());
    }

    /** As {@link #locate(KenshiMobBase, ServerLevel)}, with sources limited to {@code from} when it isn't empty. */
    @Nullable
    private static Located locate(KenshiMobBase mob, ServerLevel sl, List<BlockPos> from) {
        UUID owner = mob.getOwnerUUID().orElse(null);
        if (owner == null) return null;
        Set<BlockPos> chests = new HashSet<>();
        for (BlockPos p : TerritoryChestRegistry.get(sl).chestsOf(sl, owner)) {
            if (!ChestFilters.isUsable(sl, p)) continue;
            chests.add(p);
        }
        // Sorting needs a source and a different destination.
        if (chests.size() < 2) return null;

        // Chests with no categorised stacks get no majority, so they are neither source nor
        // destination.
        Map<BlockPos, KenshiItemCategory> catByChest = new HashMap<>();
        for (BlockPos p : chests) {
            Container c = Containers.loaded(sl, p);
            if (c == null) continue;
            KenshiItemCategory maj = majorityCategory(c);
            if (maj != null) catByChest.put(p, maj);
        }
        if (catByChest.isEmpty()) return null;

        BlockPos bestSrc = null;
        BlockPos bestDst = null;
        KenshiItemCategory bestCat = null;
        // Ranks moves by squared distance from the mob to the source only; the destination's
        // distance plays no part. The strict < keeps the first pair found for a source, and
        // HashSet order decides between equally near sources.
        double bestD = Double.MAX_VALUE;
        for (BlockPos src : chests) {
            if (!from.isEmpty() && !from.contains(src)) continue;
            KenshiItemCategory srcCat = catByChest.get(src);
            if (srcCat == null) continue;
            Container cont = Containers.loaded(sl, src);
            if (cont == null) continue;
            for (int i = 0; i < cont.m_6643_(); i++) {
                ItemStack st = cont.m_8020_(i);
                if (st.m_41619_()) continue;
                KenshiItemCategory cat = KenshiItemCategory.forSorting(st);
                // Uncategorised stacks and stacks already matching their chest's majority stay
                // put.
                if (cat == null || cat == srcCat) continue;
                for (BlockPos dst : chests) {
                    if (dst.equals(src) || catByChest.get(dst) != cat) continue;
                    Container dstCont = Containers.loaded(sl, dst);
                    // Full means no empty slot. Room left on a partial stack of the same item
                    // doesn't count.
                    if (dstCont == null || isFull(dstCont)) continue;
                    if (!ChestFilters.isAllowed(sl, dst, st)) continue;   // dest whitelist
                    double d = mob.m_20275_(src.m_123341_() + 0.5, src.m_123342_() + 0.5, src.m_123343_() + 0.5);
                    if (d < bestD) {
                        bestD = d;
                        bestSrc = src;
                        bestDst = dst;
                        bestCat = cat;
                    }
                }
            }
        }
        // The category carried is the stack's own, not the source chest's majority.
        return bestSrc == null ? null : new Located(bestSrc, bestDst, bestCat);
    }

    /**
     * Takes the next placement move within the assigned task. Returns
     * {@code false} when there's no move, or when the move's source is outside
     * the task's {@code from} slot.
     */
    private boolean findWork(ServerLevel sl) {
        List<BlockPos> from = task != null ? WorkItems.containers(task.input("from")) : List.of();
        Located l = locate(mob, sl, from);
        if (l == null) return false;
        // An empty from list lets any chest be the source; otherwise locate only considers
        // sources in the list.
        if (!from.isEmpty() && !from.contains(l.sourcePos())) return false;   // outside the assigned slot
        sourcePos = l.sourcePos();
        destPos = l.destPos();
        targetCategory = l.category();
        phase = Phase.TAKE;
        return true;
    }

    /** The category most represented by stack count in a container, or {@code null} if none. */
    @Nullable
    private static KenshiItemCategory majorityCategory(Container c) {
        // Counts stacks, not items: 3 stacks of one category beat 2 full stacks of another.
        // EnumMap iterates in declaration order and the strict > keeps the first, so ties go to
        // the earlier constant.
        Map<KenshiItemCategory, Integer> counts = new EnumMap<>(KenshiItemCategory.class);
        for (int i = 0; i < c.m_6643_(); i++) {
            ItemStack st = c.m_8020_(i);
            if (st.m_41619_()) continue;
            KenshiItemCategory cat = KenshiItemCategory.forSorting(st);
            if (cat != null) counts.merge(cat, 1, Integer::sum);
        }
        KenshiItemCategory best = null;
        int bestN = 0;
        for (Map.Entry<KenshiItemCategory, Integer> e : counts.entrySet()) {
            if (e.getValue() > bestN) {
                bestN = e.getValue();
                best = e.getKey();
            }
        }
        return best;
    }

    /**
     * A container with no slots counts as full.
     */
    private static boolean isFull(Container c) {
        for (int i = 0; i < c.m_6643_(); i++) {
            if (c.m_8020_(i).m_41619_()) return false;
        }
        return true;
    }
}
