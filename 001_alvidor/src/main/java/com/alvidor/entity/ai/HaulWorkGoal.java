package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.territory.ChestFilters;
import com.alvidor.territory.TerritoryChestRegistry;
import com.alvidor.util.Containers;
import com.alvidor.work.WorkDispatch;
import com.alvidor.work.WorkItems;
import com.alvidor.work.WorkPlan;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * HAUL — move goods between faction chests (ingots to a smelter, taken goods
 * to storage, gathered mats to production inputs). Driven by the faction
 * work dispatch: it periodically plans a source→dest transfer for the
 * current haul task and walks it.
 */
public class HaulWorkGoal extends Goal {

    /**
     * This is 2.5 blocks squared, measured to the block centre.
     */
    private static final double REACH_SQ     = 6.25D;
    /** Ticks between work probes. */
    private static final int SCAN_INTERVAL   = 60;
    /** Back-to-back haul legs before pausing until the next probe. */
    private static final int MAX_CHAIN       = 3;

    private final KenshiMobBase mob;
    private final ChestVisit chestVisit = new ChestVisit();
    private BlockPos sourcePos;
    private BlockPos destPos;
    /**
     * Picks whether tickFetch or tickDeliver runs, and which chest m_8041_ closes.
     */
    private boolean carrying;
    private int scanCd    = 0;
    private int repath    = 0;
    private int chainCount = 0;
    private @Nullable WorkPlan.WorkTask task;

    public HaulWorkGoal(KenshiMobBase mob) {
        this.mob = mob;
        // Movement is requested through the locomotion service (MoveIntent).
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
        if (mob.isDown() || mob.isCrawling()) return false;
        if (mob.m_5448_() != null) return false;
        if (mob.warnTargetId >= 0 || mob.arrestTargetId >= 0) return false;
        // The earlier returns skip this decrement, so the countdown pauses while the mob is
        // downed, fighting or on warn/arrest. Starting at 0 it drops to -1, so the first probe
        // runs at once, then 60 ticks pass between probes.
        if (--scanCd > 0) return false;
        scanCd = SCAN_INTERVAL;
        // Each probe restarts the MAX_CHAIN count.
        chainCount = 0;
        if (!WorkDispatch.isDriven(mob, sl)) return false;
        task = WorkDispatch.taskFor(mob, sl, StationKind.HAUL);
        if (task == null) return false;
        if (findWorkAndAssign(sl)) return true;
        // Reached only when a haul task exists but no leg could be planned.
        WorkDispatch.noWork(mob, sl);
        return false;
    }

    @Override
    public boolean m_8045_() {
        // With both cleared the run ends, and the tick code clears them whenever a leg fails.
        if (sourcePos == null && destPos == null) return false;
        if (mob.isDown() || mob.m_5448_() != null) return false;
        return mob.m_9236_() instanceof ServerLevel level
                && WorkDispatch.isDriven(mob, level);
    }

    @Override
    public void m_8041_() {
        // Closes the chest of the current leg: the dest while carrying, else the source.
        if (mob.m_9236_() instanceof ServerLevel sl)
            chestVisit.close(sl, carrying ? destPos : sourcePos);
        sourcePos = null;
        destPos   = null;
        carrying  = false;
        mob.locomotion.hold();
    }

    @Override
    public void m_8037_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return;
        if (carrying) tickDeliver(sl);
        else          tickFetch(sl);
    }

    private void tickFetch(ServerLevel sl) {
        // Clearing destPos as well lets m_8045_ see both null and stop.
        if (sourcePos == null) { destPos = null; return; }
        double d2 = mob.m_20275_(
                sourcePos.m_123341_() + .5, sourcePos.m_123342_() + .5, sourcePos.m_123343_() + .5);
        if (d2 > REACH_SQ) { walkTo(sourcePos); return; }
        mob.locomotion.hold();

        Container cont = Containers.loaded(sl, sourcePos);
        // If the chest is not loaded, the whole leg is dropped.
        if (cont == null) { sourcePos = null; destPos = null; return; }
        // When arrive returns false, nothing is taken and the fetch retries on the next tick.
        if (!chestVisit.arrive(sl, mob, sourcePos)) return;
        Item want = wantedItem();
        SimpleContainer inv = mob.getPersonalInventory();
        boolean took = false;
        // Never fetch an item the chest bans.
        for (int i = 0; i < cont.m_6643_() && !took; i++) {
            ItemStack s = cont.m_8020_(i);
            if (!s.m_41619_() && (want == null || s.m_41720_() == want)
                    && ChestFilters
                            .isAllowed(sl, sourcePos, s)
                    && ItemTransfer.addStack(inv, s)) took = true;
        }
        cont.m_6596_();
        // The chest is closed on both outcomes, before took is checked.
        chestVisit.close(sl, sourcePos);
        // Nothing taken ends the leg. This happens, for example, when every matching stack is
        // banned here, since hasItem does not check per-stack filters.
        if (!took) { sourcePos = null; destPos = null; return; }
        carrying = true;
    }

    private void tickDeliver(ServerLevel sl) {
        if (destPos == null) { carrying = false; sourcePos = null; return; }
        double d2 = mob.m_20275_(
                destPos.m_123341_() + .5, destPos.m_123342_() + .5, destPos.m_123343_() + .5);
        if (d2 > REACH_SQ) { walkTo(destPos); return; }
        mob.locomotion.hold();

        Container cont = Containers.loaded(sl, destPos);
        if (cont == null) { carrying = false; sourcePos = null; destPos = null; return; }
        if (!chestVisit.arrive(sl, mob, destPos)) return;
        Item want = wantedItem();
        SimpleContainer inv = mob.getPersonalInventory();
        // Unlike fetch, every matching allowed stack is tried.
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            // Never deposit a banned item at this chest — it stays in the
            // NPC's inventory.
            if (!s.m_41619_() && (want == null || s.m_41720_() == want)
                    && ChestFilters
                            .isAllowed(sl, destPos, s)) {
                ItemTransfer.addStack(cont, s);
            }
        }
        cont.m_6596_();
        chestVisit.close(sl, destPos);
        // Cleared even if some stacks stayed behind. planGraph's deliver-first check can route
        // them on the next leg.
        carrying = false;
        // Chain the next leg right away, up to MAX_CHAIN legs per probe.
        if (++chainCount >= MAX_CHAIN || !findWorkAndAssign(sl)) {
            sourcePos = null;
            destPos   = null;
        }
    }

    private void walkTo(BlockPos p) {
        // repath starts at 0, so the first call sends an order, then one every 20 ticks.
        if (--repath <= 0) {
            repath = 20;
            // The target is the block centre in x/z at its base y, while arrival is measured to
            // the full centre.
            mob.locomotion.request(new MoveIntent(
                    new Vec3(p.m_123341_() + .5, p.m_123342_(), p.m_123343_() + .5),
                    Urgency.WORK, 0.8).withSteering(false));
        }
    }

    /** One hauler leg: optional source (null = already carrying) + dest. */
    private record Plan(@Nullable BlockPos source, BlockPos dest, boolean alreadyCarrying) {}

    /**
     * The item to carry for the current task (its "item" input slot),
     * matched by item id. Null when the task names no valid item (move
     * anything).
     */
    private @Nullable Item wantedItem() {
        if (task == null) return null;
        // This must pick the same item as planGraph, because legs are planned with its choice and
        // carried out with this one.
        for (WorkPlan.ItemSpec o : task.input("item").options()) {
            if (o.itemId() == null) continue;
            // Unparsable ids, and ids resolving to nothing or to Items.f_41852_, are skipped.
            var rl = ResourceLocation.m_135820_(o.itemId());
            Item it = rl == null ? null
                    : BuiltInRegistries.f_257033_.m_7745_(rl);
            if (it != null && it != Items.f_41852_) return it;
        }
        return null;
    }

    /** Commit a leg: already carrying it → drop at a dest;
     *  else fetch from a source (see {@link #planGraph}). */
    private boolean findWorkAndAssign(ServerLevel sl) {
        if (task == null) return false;
        Plan p = planGraph(mob, sl, task);
        if (p == null) return false;
        sourcePos = p.source(); destPos = p.dest(); carrying = p.alreadyCarrying();
        return true;
    }

    /**
     * Plans one leg for the task: if the mob already carries the input item,
     * deliver it; otherwise pick a source holding the item (never one of the
     * destinations) and a destination that can take it.
     */
    private static @Nullable Plan planGraph(KenshiMobBase mob, ServerLevel sl, WorkPlan.WorkTask task) {
        WorkPlan.ItemChoice inC = task.input("item");
        WorkPlan.ItemChoice outC = task.output();
        Item want = null;
        for (WorkPlan.ItemSpec o : inC.options()) {
            if (o.itemId() == null) continue;
            var rl = ResourceLocation.m_135820_(o.itemId());
            Item it = rl == null ? null
                    : BuiltInRegistries.f_257033_.m_7745_(rl);
            if (it != null && it != Items.f_41852_) { want = it; break; }
        }
        List<BlockPos> sources = WorkItems.containers(inC);
        List<BlockPos> dests = WorkItems.containers(outC);

        // Deliver first: already carrying the item → go straight to a dest.
        if (want != null && hasCarryableItem(mob, want)) {
            var dst = pickDest(mob, sl, dests, want, null);
            if (dst != null) return new Plan(null, dst, true);
        }
        // All destinations are excluded as sources. With want null, any non-empty chest qualifies.
        var src = pickSource(mob, sl, sources, want, dests);
        if (src == null) return null;
        var dst = pickDest(mob, sl, dests, want, src);
        return dst == null ? null : new Plan(src, dst, false);
    }

    /** First declared source with the item, else the nearest owned chest
     *  with it; destinations are never sources. */
    private static @Nullable BlockPos pickSource(KenshiMobBase mob, ServerLevel sl,
            List<BlockPos> chosen, @Nullable Item want, List<BlockPos> exclude) {
        // A declared list is final: there is no fallback to owned chests, even when none qualify.
        if (!chosen.isEmpty()) {
            // Explicit source — but never a destination, so an item is not
            // fetched from the container it is meant to be delivered to.
            for (var p : chosen)
                if (!exclude.contains(p) && hasItem(sl, p, want)) return p;
            return null;
        }
        UUID owner = mob.getOwnerUUID().orElse(null);
        // Without an owner there are no owned chests to search.
        if (owner == null) return null;
        BlockPos best = null; double bestD = Double.MAX_VALUE;
        for (BlockPos p : TerritoryChestRegistry.get(sl).chestsOf(sl, owner)) {
            if (exclude.contains(p) || !hasItem(sl, p, want)) continue;
            double d = mob.m_20275_(p.m_123341_() + .5, p.m_123342_() + .5, p.m_123343_() + .5);
            if (d < bestD) { bestD = d; best = p; }
        }
        return best;
    }

    /** First declared destination that can take the item, else the nearest
     *  owned chest that can; never the source. Null when none fit. */
    private static @Nullable BlockPos pickDest(KenshiMobBase mob, ServerLevel sl,
            List<BlockPos> chosen, @Nullable Item want, @Nullable BlockPos excludeSrc) {
        if (!chosen.isEmpty()) {
            for (var p : chosen)
                if (!p.equals(excludeSrc) && canDeposit(sl, p, want, 0)) return p;
            return null;
        }
        UUID owner = mob.getOwnerUUID().orElse(null);
        if (owner == null) return null;
        BlockPos best = null; double bestD = Double.MAX_VALUE;
        for (BlockPos p : TerritoryChestRegistry.get(sl).chestsOf(sl, owner)) {
            if (p.equals(excludeSrc) || !canDeposit(sl, p, want, 0)) continue;
            double d = mob.m_20275_(p.m_123341_() + .5, p.m_123342_() + .5, p.m_123343_() + .5);
            if (d < bestD) { bestD = d; best = p; }
        }
        return best;
    }

    /** Whether the personal inventory holds the item. */
    private static boolean hasCarryableItem(KenshiMobBase mob, Item want) {
        SimpleContainer inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++)
            if (inv.m_8020_(i).m_41720_() == want) return true;
        return false;
    }

    private static boolean hasItem(ServerLevel sl, BlockPos p, @Nullable Item want) {
        var cont = Containers.loaded(sl, p);
        if (cont == null) return false;
        // A chest the filters mark unusable is not a source.
        if (!ChestFilters.isUsable(sl, p)) return false;
        for (int i = 0; i < cont.m_6643_(); i++) {
            ItemStack s = cont.m_8020_(i);
            if (!s.m_41619_() && (want == null || s.m_41720_() == want)) return true;
        }
        return false;
    }

    /** True if the container can take MORE of {@code want} — free slots OR an
     *  existing stack with room. */
    private static boolean canDeposit(ServerLevel sl, BlockPos p, @Nullable Item want, int threshold) {
        var cont = Containers.loaded(sl, p);
        if (cont == null) return false;
        // A chest the filters mark unusable is not a destination.
        if (!ChestFilters.isUsable(sl, p)) return false;
        boolean hasSpace = false;
        int count = 0;
        for (int i = 0; i < cont.m_6643_(); i++) {
            ItemStack s = cont.m_8020_(i);
            // An empty slot takes anything.
            if (s.m_41619_()) { hasSpace = true; continue; }
            if (want != null && s.m_41720_() == want) count += s.m_41613_();
            if ((want == null || s.m_41720_() == want) && s.m_41613_() < s.m_41741_())
                hasSpace = true;
        }
        if (!hasSpace) return false;
        // Item cap: a positive threshold rejects chests already holding that many.
        return want == null || threshold <= 0 || count < threshold;
    }
}
