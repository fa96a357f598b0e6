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
import com.alvidor.work.WorkSite;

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
 * HAUL job routine. Takes the worker's assigned {@link WorkPlan.WorkTask} and
 * runs a fetch-then-deliver loop between the containers the task resolves to
 * (via {@link WorkItems#containers}), or, when the task names none, the
 * employer's territory chests (nearest first).
 *
 * <p>Scans every {@link #SCAN_INTERVAL} ticks; walks to the source chest to
 * pull items, then carries them to the destination and deposits them. After a
 * delivery the hauler re-plans onto the next pair via
 * {@link #findWorkAndAssign}, bounded to {@link #MAX_CHAIN} deliveries per scan.
 */
public class HaulWorkGoal extends Goal {

    /**
     * Squared, so the checks below compare it with a squared distance without a square root; 6.25
     * means 2.5 blocks.
     */
    private static final double REACH_SQ = 2.5 * 2.5;
    private static final int SCAN_INTERVAL = 60;
    /** Max fetch→deliver pairs per scan window (re-plan cap; bounds a
     *  same-source/same-dest oscillation). */
    private static final int MAX_CHAIN = 3;

    private final KenshiMobBase mob;
    private final ChestVisit chestVisit = new ChestVisit();
    private BlockPos sourcePos;
    private BlockPos destPos;
    /** True once we hold items and are walking to {@link #destPos}. */
    private boolean carrying;
    private int scanCd = 0;
    private int repath = 0;
    private int chainCount = 0;
    @Nullable private WorkPlan.WorkTask task;

    public HaulWorkGoal(KenshiMobBase mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return false;
        if (mob.isDown() || mob.isCrawling() || mob.m_5448_() != null) return false;
        if (mob.warnTargetId >= 0 || mob.arrestTargetId >= 0) return false;
        // The checks above return before this countdown, so it pauses while the mob is down,
        // fighting, warning or arresting. It starts at 0, so the first check scans at once; after
        // that it scans on every 60th call.
        if (--scanCd > 0) return false;
        scanCd = SCAN_INTERVAL;
        // Reset per scan, so MAX_CHAIN limits deliveries made since the last scan, not over the
        // goal's lifetime.
        chainCount = 0;
        if (!WorkDispatch.isDriven(mob, level)) return false;
        this.task = WorkDispatch.taskFor(mob, level, StationKind.HAUL);
        if (task == null) return false;
        if (findWorkAndAssign(level)) return true;
        // The cooldown was already reset above, so the next attempt comes a full SCAN_INTERVAL
        // later.
        WorkDispatch.noWork(mob, level);
        return false;
    }

    @Override
    public boolean m_8045_() {
        // Both positions are nulled whenever a leg fails or the chain ends, which is what ends the
        // goal here.
        if (sourcePos == null && destPos == null) return false;
        if (mob.isDown() || mob.m_5448_() != null) return false;
        if (!(mob.m_9236_() instanceof ServerLevel level)) return false;
        return WorkDispatch.isDriven(mob, level);
    }

    @Override
    public void m_8041_() {
        if (mob.m_9236_() instanceof ServerLevel level) {
            // The open chest belongs to the leg in progress: the destination while carrying,
            // otherwise the source.
            chestVisit.close(level, carrying ? destPos : sourcePos);
        }
        sourcePos = null;
        destPos = null;
        carrying = false;
        mob.locomotion.hold();
    }

    @Override
    public void m_8037_() {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return;
        if (carrying) tickDeliver(level); else tickFetch(level);
    }

    private void tickFetch(ServerLevel level) {
        // Clearing destPos too leaves both null, so the goal stops on its next continue check.
        if (sourcePos == null) { destPos = null; return; }
        double dist = mob.m_20275_(sourcePos.m_123341_() + 0.5, sourcePos.m_123342_() + 0.5, sourcePos.m_123343_() + 0.5);
        if (dist > REACH_SQ) { walkTo(sourcePos); return; }

        mob.locomotion.hold();
        Container chest = Containers.loaded(level, sourcePos);
        if (chest == null) { sourcePos = null; destPos = null; return; }
        // While arrive returns false the mob stays put and retries on later ticks.
        if (!chestVisit.arrive(level, mob, sourcePos)) return;

        Item want = wantedItem();
        SimpleContainer inv = mob.getPersonalInventory();
        boolean took = false;
        // At most one stack is taken per fetch: the loop ends after the first stack addStack
        // accepts.
        for (int i = 0; i < chest.m_6643_() && !took; i++) {
            ItemStack s = chest.m_8020_(i);
            if (s.m_41619_()) continue;
            if (want != null && s.m_41720_() != want) continue;
            // Planning's hasItem does not apply this filter. A source whose matching stacks all
            // fail it yields nothing, and the pair is dropped below.
            if (!ChestFilters.isAllowed(level, sourcePos, s)) continue;
            if (ItemTransfer.addStack(inv, s)) took = true;
        }
        chest.m_6596_();
        chestVisit.close(level, sourcePos);
        // Nothing taken: no matching stack, all filtered out, or none accepted by the inventory.
        if (!took) { sourcePos = null; destPos = null; return; }
        carrying = true; // destPos already set by the planner.
    }

    private void tickDeliver(ServerLevel level) {
        if (destPos == null) { carrying = false; sourcePos = null; return; }
        double dist = mob.m_20275_(destPos.m_123341_() + 0.5, destPos.m_123342_() + 0.5, destPos.m_123343_() + 0.5);
        if (dist > REACH_SQ) { walkTo(destPos); return; }

        mob.locomotion.hold();
        Container chest = Containers.loaded(level, destPos);
        if (chest == null) { carrying = false; sourcePos = null; destPos = null; return; }
        if (!chestVisit.arrive(level, mob, destPos)) return;

        Item want = wantedItem();
        SimpleContainer inv = mob.getPersonalInventory();
        // Unlike the fetch leg, every matching stack the filter passes is offered, not just one.
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41619_()) continue;
            if (want != null && s.m_41720_() != want) continue;
            if (!ChestFilters.isAllowed(level, destPos, s)) continue;
            ItemTransfer.addStack(chest, s);
        }
        chest.m_6596_();
        chestVisit.close(level, destPos);

        // carrying is cleared before re-planning because findWorkAndAssign may set it again for a
        // deposit-only plan. With MAX_CHAIN 3, the first and second deliveries chain into a new
        // plan. The third returns to idle until the next scan.
        carrying = false;
        // Chain to the next fetch while we're here and haven't hit the cap.
        if (++chainCount < MAX_CHAIN && findWorkAndAssign(level)) return;
        // Idle again awaiting work.
        sourcePos = null;
        destPos = null;
    }

    private void walkTo(BlockPos p) {
        // repath is shared by both legs. After a switch the new target is requested only when the
        // current countdown runs out, at most 20 ticks later. The first call, with repath at 0,
        // requests at once.
        if (--repath <= 0) {
            repath = 20;
            mob.locomotion.request(new MoveIntent(
                    new Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5),
                    Urgency.WORK, 0.8).withSteering(false));
        }
    }

    /** A planned fetch → deliver pairing. {@code source == null} means already
     *  carrying; {@code alreadyCarrying} skips the pull leg. */
    private record Plan(@Nullable BlockPos source, BlockPos dest, boolean alreadyCarrying) {}

    /** The one item kind this mob works with, resolved from the task's item
     *  input; {@code null} = "move whatever". */
    @Nullable
    private Item wantedItem() {
        // This resolves the same way as planGraph: the first option that parses and resolves to an
        // item other than Items.f_41852_. With none, any item is moved.
        if (task == null) return null;
        for (WorkPlan.ItemSpec o : task.input("item").options()) {
            if (o.itemId() == null) continue;
            // A null id means the string did not parse; such options are skipped.
            ResourceLocation id = ResourceLocation.m_135820_(o.itemId());
            Item item = id == null ? null : BuiltInRegistries.f_257033_.m_7745_(id);
            if (item != null && item != Items.f_41852_) return item;
        }
        return null;
    }

    /** Plan from the current task and store the resulting source/dest. Returns
     *  false when there's no valid pull→push yet, so the worker idles. */
    private boolean findWorkAndAssign(ServerLevel level) {
        if (task == null) return false;
        Plan plan = planGraph(mob, level, task);
        if (plan == null) return false;
        sourcePos = plan.source();
        destPos = plan.dest();
        // A deposit-only plan starts with carrying true, so the fetch leg is skipped.
        carrying = plan.alreadyCarrying();
        return true;
    }

    /** Resolve the haul pull/push pairing → a {@link Plan} or null. Containers
     *  come from {@link WorkItems#containers} for the task's input and output;
     *  an empty set falls back to the employer's territory chests. If the mob
     *  already carries the wanted item it skips straight to a deposit leg. */
    @Nullable
    private static Plan planGraph(KenshiMobBase mob, ServerLevel level, WorkPlan.WorkTask task) {
        WorkPlan.ItemChoice in = task.input("item");
        WorkPlan.ItemChoice out = task.output();
        Item want = null;
        for (WorkPlan.ItemSpec o : in.options()) {
            if (o.itemId() == null) continue;
            ResourceLocation id = ResourceLocation.m_135820_(o.itemId());
            Item item = id == null ? null : BuiltInRegistries.f_257033_.m_7745_(id);
            if (item != null && item != Items.f_41852_) { want = item; break; }
        }
        // An empty list from either call means that side falls back to the employer's territory
        // chests.
        List<BlockPos> srcSet = WorkItems.containers(in);
        List<BlockPos> dstSet = WorkItems.containers(out);

        // Already carrying the wanted item → just deliver it.
        if (want != null && hasCarryableItem(mob, want)) {
            // A deposit-only plan is tried only when a specific item is wanted. With want null the
            // mob always fetches first. With no destination it falls through to a normal fetch.
            BlockPos dst = pickDest(mob, level, dstSet, want, null);
            if (dst != null) return new Plan(null, dst, true);
        }

        // The destination set is passed as the exclusion, so a source is never picked from a
        // container items are delivered to.
        BlockPos src = pickSource(mob, level, srcSet, want, dstSet);
        if (src == null) return null;
        // The chosen source is excluded, so a plan never delivers back into the chest it pulled
        // from.
        BlockPos dst = pickDest(mob, level, dstSet, want, src);
        return dst == null ? null : new Plan(src, dst, false);
    }

    /** First container of the chosen set (or, with none chosen, the nearest
     *  employer chest) that holds a wanted item. {@code exclude} is the dest set
     *  we must not pull back out of. */
    @Nullable
    private static BlockPos pickSource(KenshiMobBase mob, ServerLevel level, List<BlockPos> chosen,
                                       @Nullable Item want, List<BlockPos> exclude) {
        // With an explicit set, the first match in list order wins, not the nearest.
        if (!chosen.isEmpty()) {
            for (BlockPos p : chosen)
                if (!exclude.contains(p) && hasItem(level, p, want)) return p;
            return null;
        }
        UUID owner = WorkSite.employer(mob);
        // Without an employer there is no fallback set, so no plan.
        if (owner == null) return null;
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (BlockPos p : TerritoryChestRegistry.get(level).chestsOf(level, owner)) {
            if (exclude.contains(p)) continue;
            if (!hasItem(level, p, want)) continue;
            // Compared as squared distance from the mob. The strict < keeps the earlier chest on a
            // tie.
            double d = mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
            if (d < bestD) { bestD = d; best = p; }
        }
        return best;
    }

    /** First container of the chosen set (or, with none chosen, the nearest
     *  employer chest) that can take {@code want}, skipping the source it was
     *  just taken from. {@code want} may be null ("move whatever") — then any
     *  room works. */
    @Nullable
    private static BlockPos pickDest(KenshiMobBase mob, ServerLevel level, List<BlockPos> chosen,
                                     @Nullable Item want, @Nullable BlockPos excludeSrc) {
        if (!chosen.isEmpty()) {
            for (BlockPos p : chosen)
                if (!p.equals(excludeSrc) && canDeposit(level, p, want, 0)) return p;
            return null;
        }
        UUID owner = WorkSite.employer(mob);
        if (owner == null) return null;
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (BlockPos p : TerritoryChestRegistry.get(level).chestsOf(level, owner)) {
            if (p.equals(excludeSrc)) continue;
            if (!canDeposit(level, p, want, 0)) continue;
            double d = mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
            if (d < bestD) { bestD = d; best = p; }
        }
        return best;
    }

    /** True if the mob carries at least one stack of {@code want}. */
    private static boolean hasCarryableItem(KenshiMobBase mob, Item want) {
        SimpleContainer inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++)
            if (inv.m_8020_(i).m_41720_() == want) return true;
        return false;
    }

    /** True if the (loaded, usable) container holds at least one stack of
     *  {@code want} (or any non-empty stack if want is null). */
    private static boolean hasItem(ServerLevel level, BlockPos pos, @Nullable Item want) {
        Container c = Containers.loaded(level, pos);
        if (c == null) return false;
        // Chests ChestFilters marks unusable are never sources, even when they hold the item.
        if (!ChestFilters.isUsable(level, pos)) return false;
        for (int i = 0; i < c.m_6643_(); i++) {
            ItemStack s = c.m_8020_(i);
            if (s.m_41619_()) continue;
            if (want == null || s.m_41720_() == want) return true;
        }
        return false;
    }

    /** True if the (loaded, usable) container allows and can hold one more of {@code want}
     *  — has a matching partial stack with room or an empty slot — AND, when a
     *  {@code targetQty > 0} cap is given, still holds fewer than
     *  {@code targetQty} of that item. */
    private static boolean canDeposit(ServerLevel level, BlockPos pos, @Nullable Item want, int targetQty) {
        Container c = Containers.loaded(level, pos);
        if (c == null) return false;
        if (!ChestFilters.isUsable(level, pos)) return false;
        if (want != null && !ChestFilters.isAllowed(level, pos, new ItemStack(want))) return false;
        boolean room = false;
        int have = 0;
        for (int i = 0; i < c.m_6643_(); i++) {
            ItemStack s = c.m_8020_(i);
            // Any empty slot counts as room, whatever is wanted.
            if (s.m_41619_()) { room = true; continue; }
            if (want != null && s.m_41720_() == want) have += s.m_41613_();
            // With want null, any non-full stack counts as room. With a wanted item, only its own
            // stacks do; 40 in a stack of max 64 has room.
            if (want == null || s.m_41720_() == want) {
                if (s.m_41613_() < s.m_41741_()) room = true;
            }
        }
        if (!room) return false;
        // A cap applies only with a wanted item and targetQty above 0. With 128 as cap and 100
        // held it passes, and with 128 held it fails.
        if (want == null || targetQty <= 0) return true;
        return have < targetQty;
    }
}
