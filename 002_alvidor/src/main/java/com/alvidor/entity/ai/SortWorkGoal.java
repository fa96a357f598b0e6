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
import com.alvidor.work.WorkSite;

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
 * Sorting between the employer's registered chests: walk to a chest holding items
 * that don't match its majority category, pull one stack of such a category into the
 * unit's inventory, carry it to a chest whose majority is that category, deposit, repeat.
 * <p>
 * Source/destination pairs are derived per scan, not cached.
 */
public class SortWorkGoal extends Goal {

    private static final int SCAN_INTERVAL = 200;
    /**
     * Squared reach: within 2.5 blocks of the chest centre.
     */
    private static final double REACH_SQ = 6.25;

    private enum Phase { TAKE, DELIVER }

    private final KenshiMobBase mob;

    @Nullable private BlockPos sourcePos;
    @Nullable private BlockPos destPos;
    @Nullable private KenshiItemCategory targetCategory;
    private Phase phase;
    /** Open/close session for the chest being visited. */
    private final ChestVisit chestVisit = new ChestVisit();

    /**
     * This starts at 0, so the first start check scans at once; after that every 200th check does.
     */
    private int scanCd = 0;
    private int repath = 0;
    @Nullable private WorkPlan.WorkTask task;

    public SortWorkGoal(KenshiMobBase mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
        if (mob.isDown() || mob.isCrawling() || mob.m_5448_() != null) return false;
        // Negative ids mean no warning or arrest is in progress.
        if (mob.warnTargetId >= 0 || mob.arrestTargetId >= 0) return false;
        if (--scanCd > 0) return false;
        scanCd = SCAN_INTERVAL;
        if (!WorkDispatch.isDriven(mob, sl)) return false;
        task = WorkDispatch.taskFor(mob, sl, StationKind.SORT);
        if (task == null) return false;
        // Reports idleness to the dispatcher when the chests give nothing to sort.
        if (!findWork(sl)) { WorkDispatch.noWork(mob, sl); return false; }
        return true;
    }

    @Override
    public boolean m_8045_() {
        // The goal runs while a trip is queued. finishCycle leaves sourcePos null when no next
        // trip exists, which ends it.
        return sourcePos != null && !mob.isDown() && mob.m_5448_() == null
                && mob.m_9236_() instanceof ServerLevel sl && WorkDispatch.isDriven(mob, sl);
    }

    @Override
    public void m_8041_() {
        // Don't strand an open chest session if abandoned mid-visit.
        if (mob.m_9236_() instanceof ServerLevel sl)
            chestVisit.close(sl, phase == Phase.DELIVER ? destPos : sourcePos);
        sourcePos = null; destPos = null; targetCategory = null; phase = null;
        mob.locomotion.hold();
    }

    @Override
    public void m_8037_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl) || sourcePos == null || phase == null) return;

        if (phase == Phase.TAKE) tickTake(sl);
        else tickDeliver(sl);
    }

    private void tickTake(ServerLevel sl) {
        double d2 = mob.m_20275_(sourcePos.m_123341_() + 0.5, sourcePos.m_123342_() + 0.5, sourcePos.m_123343_() + 0.5);
        if (d2 > REACH_SQ) { walkTo(sourcePos); return; }
        mob.locomotion.hold();

        Container cont = Containers.loaded(sl, sourcePos);
        if (cont == null) { finishCycle(sl); return; }
        // Wait until the chest visit is open, then take one matching stack per trip.
        if (!chestVisit.arrive(sl, mob, sourcePos)) return;
        SimpleContainer inv = mob.getPersonalInventory();
        boolean took = false;
        // Only the first matching slot is tried. If that one stack cannot move, the trip ends and
        // a rescan follows.
        for (int i = 0; i < cont.m_6643_(); i++) {
            ItemStack s = cont.m_8020_(i);
            if (s.m_41619_() || KenshiItemCategory.forSorting(s) != targetCategory) continue;
            if (ItemTransfer.moveOneStack(cont, i, inv)) took = true;
            break;
        }
        chestVisit.close(sl, sourcePos);
        if (!took) { sourcePos = null; return; }  // nothing taken — goal ends, rescan later
        phase = Phase.DELIVER;
    }

    private void tickDeliver(ServerLevel sl) {
        double d2 = mob.m_20275_(destPos.m_123341_() + 0.5, destPos.m_123342_() + 0.5, destPos.m_123343_() + 0.5);
        if (d2 > REACH_SQ) { walkTo(destPos); return; }
        mob.locomotion.hold();

        Container cont = Containers.loaded(sl, destPos);
        if (cont == null) { finishCycle(sl); return; }
        // Deposit once the destination visit is open; until then wait here with the items.
        if (!chestVisit.arrive(sl, mob, destPos)) return;
        SimpleContainer inv = mob.getPersonalInventory();
        // Every matching stack the unit holds is deposited, not just the one taken. Stacks that
        // don't fit stay in the inventory.
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41619_() || KenshiItemCategory.forSorting(s) != targetCategory) continue;
            ItemTransfer.moveOneStack(inv, i, cont);      // rejected (full/filtered) stacks stay put
        }
        chestVisit.close(sl, destPos);
        finishCycle(sl);
    }

    private void finishCycle(ServerLevel sl) {
        sourcePos = null; destPos = null; targetCategory = null; phase = null;
        // There is no noWork report here. If nothing is found, sourcePos stays null and the goal
        // stops.
        findWork(sl); // queue the next trip
    }

    private void walkTo(BlockPos p) {
        // Pre-decrement: a repath of 0 or less requests a path at once, then every 20 ticks.
        if (--repath > 0) return;
        repath = 20;
        mob.locomotion.request(new MoveIntent(
                new Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5), Urgency.WORK, 0.8)
                .withSteering(false));
    }

    /** A viable sort move: take the mismatched items of {@code sourcePos} for {@code destPos}. */
    private record Located(BlockPos sourcePos, BlockPos destPos, KenshiItemCategory category) {}

    /**
     * Finds a source chest holding an item whose category is the majority of another,
     * non-full chest that accepts it; the source nearest to {@code worker} wins.
     * {@code null} when nothing is sortable.
     */
    @Nullable
    private static Located locate(KenshiMobBase worker, ServerLevel sl, List<BlockPos> from) {
        UUID owner = WorkSite.employer(worker);
        if (owner == null) return null;

        Set<BlockPos> chests = new HashSet<>();
        for (BlockPos p : TerritoryChestRegistry.get(sl).chestsOf(sl, owner))
            if (ChestFilters.isUsable(sl, p)) chests.add(p);
        if (chests.size() < 2) return null; // need a source and a destination
        // Chests with no categorised items get no majority, so they can be neither source nor
        // destination.
        Map<BlockPos, KenshiItemCategory> catByChest = new HashMap<>();
        for (BlockPos p : chests) {
            Container cont = Containers.loaded(sl, p);
            if (cont == null) continue;
            KenshiItemCategory c = majorityCategory(cont);
            if (c != null) catByChest.put(p, c);
        }
        if (catByChest.isEmpty()) return null;

        BlockPos bestSrc = null, bestDst = null;
        KenshiItemCategory bestCat = null;
        double bestD = Double.MAX_VALUE;
        // Distance depends only on the source, so for each source the first matching stack and
        // destination found win. Ties between equally near sources follow HashSet order.
        for (BlockPos src : chests) {
            if (!from.isEmpty() && !from.contains(src)) continue;
            KenshiItemCategory srcCat = catByChest.get(src);
            if (srcCat == null) continue;
            Container cont = Containers.loaded(sl, src);
            if (cont == null) continue;
            for (int i = 0; i < cont.m_6643_(); i++) {
                ItemStack s = cont.m_8020_(i);
                if (s.m_41619_()) continue;
                KenshiItemCategory itemCat = KenshiItemCategory.forSorting(s);
                if (itemCat == null || itemCat == srcCat) continue;
                // Another chest whose majority is this category, with room, that lets
                // this exact stack in.
                for (BlockPos dst : chests) {
                    if (dst.equals(src) || catByChest.get(dst) != itemCat) continue;
                    Container dcont = Containers.loaded(sl, dst);
                    // Full means no empty slot; partial stacks that could still merge do not count
                    // as room.
                    if (dcont == null || isFull(dcont)) continue;
                    if (!ChestFilters.isAllowed(sl, dst, s)) continue;
                    double d = worker.m_20275_(src.m_123341_() + 0.5, src.m_123342_() + 0.5, src.m_123343_() + 0.5);
                    if (d < bestD) {
                        bestD = d; bestSrc = src; bestDst = dst; bestCat = itemCat;
                    }
                }
            }
        }
        if (bestSrc == null) return null;
        return new Located(bestSrc, bestDst, bestCat);
    }

    private boolean findWork(ServerLevel sl) {
        // A work order pinned this sort to certain chests — only those are sources.
        List<BlockPos> only = task != null ? WorkItems.containers(task.input("from")) : List.of();
        Located l = locate(mob, sl, only);
        if (l == null) return false;
        sourcePos = l.sourcePos();
        destPos = l.destPos();
        targetCategory = l.category();
        phase = Phase.TAKE;
        return true;
    }

    @Nullable
    private static KenshiItemCategory majorityCategory(Container cont) {
        // This counts stacks, not items: 6 stacks of 1 in category A outvote 5 stacks of 64 in
        // category B.
        Map<KenshiItemCategory, Integer> counts = new EnumMap<>(KenshiItemCategory.class);
        for (int i = 0; i < cont.m_6643_(); i++) {
            ItemStack s = cont.m_8020_(i);
            if (s.m_41619_()) continue;
            KenshiItemCategory c = KenshiItemCategory.forSorting(s);
            if (c != null) counts.merge(c, 1, Integer::sum);
        }
        KenshiItemCategory best = null; int bestN = 0;
        // Strict greater-than over EnumMap's declaration-order iteration means a tie goes to the
        // category declared first.
        for (Map.Entry<KenshiItemCategory, Integer> e : counts.entrySet())
            if (e.getValue() > bestN) { bestN = e.getValue(); best = e.getKey(); }
        return best;
    }

    private static boolean isFull(Container c) {
        for (int i = 0; i < c.m_6643_(); i++) if (c.m_8020_(i).m_41619_()) return false;
        return true;
    }
}
