/*
 * Runs a hired mob's farm job as an AI goal. The start check gets a FARM_PLOT task from
 * WorkDispatch, and locate scans the work area for the nearest ripe crop, bare farmland plot or
 * growing crop, which also fixes the pass phase. Each tick she walks to the plot, waits out the
 * act cooldown, then harvests, plants or fertilizes, and chains to the nearest matching plot
 * within NEAR_R until none is left or MAX_CHAIN acts are done. When seed or fertilizer is missing,
 * a supply chest is chosen first and drawn from before the plot is touched. Ending a pass reports
 * the job done and sets depositPos, and tickDeposit unloads chosen items, with produced linking
 * pickups to that unload.
 */
package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.territory.ChestFilters;
import com.alvidor.territory.TerritoryChestRegistry;
import com.alvidor.util.Containers;
import com.alvidor.util.LoadedChunks;
import com.alvidor.work.WorkDispatch;
import com.alvidor.work.WorkItems;
import com.alvidor.work.WorkPlan;
import com.alvidor.work.WorkSite;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A farmer's field round: walk the worked farmland, take each ripe crop, plant the empty
 * plots from carried seed, fertilize the still-growing crops, and fetch seed or fertilizer
 * from a chest when she runs dry.
 */
public class FarmWorkGoal extends Goal {

    /**
     * Horizontal half-width of locate's scan when the task carries a position or there is no task;
     * an anchored work site uses its own radius instead.
     */
    private static final int SCAN_R = 24;
    /**
     * Horizontal half-width of the block-by-block fallback search in findBonemealChest, paired
     * with three blocks up and down, so 33 x 7 x 33 positions are probed.
     */
    private static final int CHEST_R = 16;
    /**
     * Compared with squared distances to a block centre, so no square root is taken; the same
     * reach serves plots, supply chests and deposit chests.
     */
    private static final double REACH_SQ = 6.25;   // 2.5 blocks
    /**
     * Reload value of scanCd, so after a failed start check past the cooldown the next world scan
     * waits this many further calls.
     */
    private static final int SCAN_INTERVAL = 60;
    /**
     * Most items drawn in one chest visit, used for seed fetches as well as fertilizer.
     */
    private static final int BONEMEAL_FETCH = 16;

    /** After this many plots in one chain the pass ends and she unloads. */
    private static final int MAX_CHAIN = 48;

    private final KenshiMobBase mob;
    /**
     * Plot being worked; when this and depositPos are both null the continue check ends the goal.
     */
    private BlockPos cropPos;
    /**
     * Nonzero sends the tick to tickFetchSupply before the plot is touched; tickFetchSupply resets
     * it to 0 whether it drew items or gave up.
     */
    private int fetching = 0;   // 0 none, FETCH_BONEMEAL fertilizer, FETCH_SEED
    /**
     * Cleared after one planting attempt and set again only by findWork or by findNear chaining in
     * the plant phase.
     */
    private boolean planting;   // this plot is bare soil to plant
    /**
     * Decides what findNear chains to; only findWork sets it, from the plot it picks.
     */
    private int phase = PHASE_HARVEST;

    /** Field pass order — harvest the ripe crops first, then replant the bare plots, then
     *  fertilize the growing ones. */
    private static final int PHASE_HARVEST = 0, PHASE_PLANT = 1, PHASE_FERTILIZE = 2;

    /** Chain radius — after tending a plot she only takes the plots right beside it,
     *  so a row is a sweep and not a journey. */
    private static final int NEAR_R = 6;
    /**
     * Compared with the mob's tick counter; harvest sets it 40 ticks ahead and the tick zeroes it
     * early once pickUpDrops finds nothing left.
     */
    private int pickupUntil = 0;   // grab the drops of the last harvest while they are by her
    /**
     * Counts down only while she stands in reach and is not reset between plots, so after an act
     * reloads it to 9 the next act comes on her ninth tick in reach.
     */
    private int actCd = 0;          // settle at a crop before acting on it
    private static final int ACT_PERIOD = 9;
    private BlockPos chestPos;
    /**
     * Non-null takes over the tick and keeps the goal running even with no cropPos.
     */
    private BlockPos depositPos;   // produce out of her pack, between passes
    /**
     * One visit object shared by fetches and deposits; arrive must report settled before items
     * move, and close follows, which stop also does.
     */
    private final ChestVisit chestVisit = new ChestVisit();
    private int scanCd = 0;
    /**
     * Countdown between movement requests in walkTo; zeroed on every new target so the first
     * request goes out at once.
     */
    private int repath = 0;
    /**
     * Acts since the last start; it is reset only at start, so a chain that rescans through
     * findWork still counts toward MAX_CHAIN.
     */
    private int chainCount = 0;
    /**
     * The dispatched job; its position, crop param, inputs and output steer scanning, item
     * matching and where she unloads.
     */
    @Nullable private WorkPlan.WorkTask task;
    /**
     * Filled by pickUpDrops, read by toDeposit, and cleared only after a deposit attempt at a
     * loaded chest.
     */
    private final Set<Item> produced = new HashSet<>();  // items this chain brought up
    /**
     * Snapshot of toDeposit taken when an unload starts; tickDeposit moves only these item types.
     */
    private final Set<Item> depositSet = new HashSet<>();

    /**
     * Claims the move and look flags, so goals needing either cannot run alongside it.
     */
    public FarmWorkGoal(KenshiMobBase mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Start check: fails off the server, while WorkDispatch reports her busy, or while the scan
     * cooldown runs; past that it needs a FARM_PLOT task and tries to locate work. Without work
     * she reports idle and may still start purely to unload, when toDeposit is non-empty and a
     * deposit chest resolves.
     */
    @Override
    public boolean m_8036_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
        if (WorkDispatch.busyWhy(mob) != null) return false;   // busy with something else
        // The cooldown is reloaded before the dispatch checks, so any failure after this line also
        // waits a full SCAN_INTERVAL.
        if (--scanCd > 0) return false;
        scanCd = SCAN_INTERVAL;
        if (!WorkDispatch.isDriven(mob, sl)) return false;
        task = WorkDispatch.taskFor(mob, sl, StationKind.FARM_PLOT);
        if (task == null) return false;
        chainCount = 0;
        if (findWork(sl)) return true;
        // No work found: report idle, then unload whatever she carries.
        WorkDispatch.noWork(mob, sl);
        Set<Item> held = toDeposit();
        if (!held.isEmpty()) {
            depositSet.clear();
            depositSet.addAll(held);
            // With no chest able to take the items, depositPos stays null and the goal does not
            // start; the items wait in her pack.
            depositPos = resolveDepositPos(mob, sl, held, task);
            return depositPos != null;
        }
        return false;
    }

    /**
     * Keeps running while there is a plot or a deposit target, she is not busy elsewhere, and
     * dispatch still has her on a farm plot.
     */
    @Override
    public boolean m_8045_() {
        if (cropPos == null && depositPos == null) return false;
        if (WorkDispatch.busyWhy(mob) != null) return false;   // pulled away by something else
        if (mob.m_9236_() instanceof ServerLevel sl) {
            return WorkDispatch.stillOn(mob, sl, StationKind.FARM_PLOT, null);
        }
        return false;
    }

    /**
     * Closes whichever chest visit could be open, a pending deposit chest taking precedence over
     * the supply chest, then clears the targets; task, phase and produced survive until the next
     * start.
     */
    @Override
    public void m_8041_() {
        if (mob.m_9236_() instanceof ServerLevel sl) chestVisit.close(sl, depositPos != null ? depositPos : chestPos);
        cropPos = null;
        chestPos = null;
        depositPos = null;
        fetching = 0;
        planting = false;
        mob.locomotion.hold();
    }

    /**
     * Per-tick order: an unload runs first, then a pending supply fetch, then the walk to and work
     * at the current plot.
     */
    @Override
    public void m_8037_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return;
        if (depositPos != null) {
            tickDeposit(sl);
            return;
        }
        if (cropPos == null) return;

        if (fetching != 0) {
            tickFetchSupply(sl);
            return;
        }
        // Distance to the plot block's centre; beyond REACH_SQ she only keeps walking this tick.
        double distSq = mob.m_20275_(cropPos.m_123341_() + 0.5, cropPos.m_123342_() + 0.5, cropPos.m_123343_() + 0.5);
        if (distSq > REACH_SQ) {
            walkTo(cropPos);
            return;
        }
        mob.locomotion.hold();
        mob.m_21563_().m_24946_(cropPos.m_123341_() + 0.5, cropPos.m_123342_() + 0.5, cropPos.m_123343_() + 0.5);
        // Drop collection runs on every tick in reach, before the act cooldown is checked.
        if (mob.f_19797_ < pickupUntil) {
            // Collect the last harvest's drops; stop once none are left around her.
            if (!pickUpDrops(sl)) pickupUntil = 0;
        }
        if (--actCd > 0) return;   // settled at the crop, now do the work
        actCd = ACT_PERIOD;
        // Read at act time, since the block may have changed while she walked or waited.
        BlockState state = sl.m_8055_(cropPos);
        mob.markWorking((byte) 4);

        if (planting) {
            // Plants only if the spot is still air over farmland; planting is cleared either way,
            // so a plot taken meanwhile is not retried.
            if (state.m_60795_() && sl.m_8055_(cropPos.m_7495_()).m_60713_(Blocks.f_50093_)) plantSeed(sl);
            planting = false;
        } else if (state.m_60734_() instanceof CropBlock crop) {
            // A crop at full age is harvested whatever the phase; a younger one is fertilized only
            // if she carries fertilizer, otherwise the plot is passed over yet still counts toward
            // the chain.
            if (crop.m_52307_(state)) {
                harvest(sl);
            } else if (hasBonemeal(mob, task)) {
                fertilize(sl, crop, state);
            }
        }

        // Every act counts, including ones that changed nothing; at 48 acts since the start the
        // pass ends even if ripe crops remain.
        if (++chainCount >= MAX_CHAIN) {
            endCropPhase(sl);
            return;
        }
        // Take the next plot in reach if there is one, else rescan.
        BlockPos near = findNear(sl, cropPos);
        if (near != null) {
            cropPos = near;
            repath = 0;
            return;
        }
        // With no neighbour a full rescan may switch to another phase; only when it finds nothing
        // does the pass end.
        if (!findWork(sl)) endCropPhase(sl);
    }

    /**
     * The nearest next plot that the current {@link #phase} can work: ripe crops when
     * harvesting, bare farmland when planting with seed in her pack, growing crops when
     * fertilizing with bonemeal in her pack.
     */
    @Nullable
    private BlockPos findNear(ServerLevel sl, BlockPos from) {
        // The crop filter comes from the task's crop param; a missing or unknown id means no
        // filter.
        Block filter = resolveCropFilterId(task == null ? null : task.param("crop"));
        // Supplies are checked once per call, so a plant or fertilize chain stops by itself once
        // her seed or fertilizer runs out.
        boolean canFertilize = phase == PHASE_FERTILIZE && hasBonemeal(mob, task);
        boolean canPlant = phase == PHASE_PLANT && hasSeed(mob, task, filter);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        // Covers a 13 x 13 square around the last plot, one block up and down, skipping the plot
        // itself.
        for (int dx = -NEAR_R; dx <= NEAR_R; dx++) {
            for (int dz = -NEAR_R; dz <= NEAR_R; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    m.m_122178_(from.m_123341_() + dx, from.m_123342_() + dy, from.m_123343_() + dz);
                    if (m.equals(from)) continue;
                    // Never touch what is not loaded.
                    if (!LoadedChunks.chunk(sl, m.m_123341_() >> 4, m.m_123343_() >> 4)) continue;
                    BlockState st = sl.m_8055_(m);
                    boolean ok;
                    if (phase == PHASE_HARVEST) {
                        ok = st.m_60734_() instanceof CropBlock crop
                            && (filter == null || crop == filter) && crop.m_52307_(st);
                    } else if (canPlant) {
                        // Bare plot test is air over farmland; the crop filter is not applied here
                        // but to the seed chosen in plantSeed.
                        ok = st.m_60795_() && sl.m_8055_(m.m_7495_()).m_60713_(Blocks.f_50093_);
                    } else if (canFertilize) {
                        ok = st.m_60734_() instanceof CropBlock crop
                            && (filter == null || crop == filter) && !crop.m_52307_(st);
                    } else ok = false;
                    if (ok) {
                        // Squared block distance from the last plot; on ties the first found is
                        // kept, in dx, then dz, then dy order.
                        double dist = from.m_123331_(m);
                        if (dist < bestD) { bestD = dist; best = m.m_7949_(); }
                    }
                }
            }
        }
        // An empty result leaves planting as it was.
        if (best != null) planting = (phase == PHASE_PLANT);
        return best;
    }

    /**
     * Walks to the supply chest unless ChestVisit.remote lets her reach it from where she stands,
     * then draws up to BONEMEAL_FETCH matching items and closes the visit. A missing or unloaded
     * chest cancels the fetch, and the plot is then worked with whatever she carries.
     */
    private void tickFetchSupply(ServerLevel sl) {
        if (chestPos == null) { fetching = 0; return; }
        double distSq = mob.m_20275_(chestPos.m_123341_() + 0.5, chestPos.m_123342_() + 0.5, chestPos.m_123343_() + 0.5);
        if (distSq > REACH_SQ && !ChestVisit.remote(sl, mob, chestPos)) {
            walkTo(chestPos);
            return;
        }
        mob.locomotion.hold();
        Container cont = Containers.loaded(sl, chestPos);
        if (cont == null) { fetching = 0; return; }
        // Walking up is not taking: wait for the chest visit to settle, then draw.
        if (!chestVisit.arrive(sl, mob, chestPos)) return;
        SimpleContainer inv = mob.getPersonalInventory();
        int need = BONEMEAL_FETCH;
        for (int i = 0; i < cont.m_6643_() && need > 0; i++) {
            ItemStack s = cont.m_8020_(i);
            // Fertilizer fetches match isFertilizer; seed fetches match isSeed under the task's
            // crop filter.
            boolean match = (fetching == FETCH_BONEMEAL)
                ? isFertilizer(task, s)
                : isSeed(task, s, resolveCropFilterId(task == null ? null : task.param("crop")));
            if (match) {
                // Takes at most what is still needed per slot; with need 16 and two stacks of 10
                // she takes 10, then 6.
                int take = Math.min(need, s.m_41613_());
                ItemStack moved = s.m_41620_(take);
                // When addStack reports failure, moved's remaining count goes back to the slot and
                // the draw ends there.
                if (!ItemTransfer.addStack(inv, moved)) {
                    s.m_41769_(moved.m_41613_()); // return what didn't fit
                    break;
                }
                need -= take;
            }
        }
        // Marks the chest changed so the removal is saved, then ends the visit.
        cont.m_6596_();
        chestVisit.close(sl, chestPos);
        fetching = 0;
    }

    /**
     * Breaks the crop with drops, tags every item entity within 1.5 blocks of the plot as hers,
     * and opens a 40-tick window for pickUpDrops.
     */
    private void harvest(ServerLevel sl) {
        sl.m_46953_(cropPos, true, mob);
        // Claim the drops the break just spawned so they are hers to collect.
        AABB box = new AABB(cropPos).m_82400_(1.5);
        for (ItemEntity e : sl.m_45976_(ItemEntity.class, box)) HarvestClaim.claim(e, mob.m_20148_());
        pickupUntil = mob.f_19797_ + 40;
    }

    /**
     * Carry the nearby drops that are not claimed by someone else into her pack.
     * Returns whether any such drops are still around her.
     */
    private boolean pickUpDrops(ServerLevel sl) {
        // The search box is centred on her own block and grown 3 blocks each way, not on the plot.
        AABB box = new AABB(mob.m_20183_()).m_82400_(3.0);
        SimpleContainer inv = mob.getPersonalInventory();
        boolean any = false;
        for (ItemEntity e : sl.m_45976_(ItemEntity.class, box)) {
            // Unclaimed drops are taken too; only drops claimed for another mob are skipped. A
            // drop still under pickup delay counts as present, which keeps the window open.
            if (!e.m_6084_() || HarvestClaim.isForeign(e, mob.m_20148_())) continue;
            any = true;
            if (e.m_32063_()) continue;
            ItemStack s = e.m_32055_();
            if (s.m_41619_()) continue;
            // The item type is recorded before the transfer, so it joins the unload set even if
            // none of it fits.
            produced.add(s.m_41720_());
            ItemTransfer.addStack(inv, s);
            // An emptied stack removes the entity; otherwise the leftover is written back to it.
            if (s.m_41619_()) e.m_146870_();
            else e.m_32045_(s);
            sl.m_5594_(null, mob.m_20183_(), SoundEvents.f_12019_,
                SoundSource.NEUTRAL, 0.4F, 1.6F);
        }
        return any;
    }

    /**
     * Places the default state of the crop block of the first seed in slot order and uses up one
     * item; with no seed nothing happens. The cast holds because isSeed already required a
     * BlockItem.
     */
    private void plantSeed(ServerLevel sl) {
        Block filter = resolveCropFilterId(task == null ? null : task.param("crop"));
        SimpleContainer inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (!isSeed(task, s, filter)) continue;
            Block crop = ((BlockItem) s.m_41720_()).m_40614_();
            sl.m_46597_(cropPos, crop.m_49966_());
            s.m_41774_(1);
            sl.m_5594_(null, cropPos, SoundEvents.f_11839_, SoundSource.BLOCKS, 0.6F, 1.0F);
            return;
        }
    }

    /** A real plantable: a block item for a crop block. A named filter pins one crop,
     *  and with a task the item must also fit its `seed` input. */
    private static boolean isSeed(@Nullable WorkPlan.WorkTask task, ItemStack s, @Nullable Block filter) {
        if (s.m_41619_()) return false;
        if (!(s.m_41720_() instanceof BlockItem bi)) return false;
        if (!(bi.m_40614_() instanceof CropBlock)) return false;
        if (filter != null && bi.m_40614_() != filter) return false;
        if (task == null) return true;
        // The fallback predicate here accepts every stack, unlike the bone meal one isFertilizer
        // passes.
        return WorkItems.accepts(task.input("seed"), s, x -> true);
    }

    /**
     * True when any pack slot passes isSeed under the same task and filter.
     */
    private static boolean hasSeed(KenshiMobBase mob, @Nullable WorkPlan.WorkTask task,
                                   @Nullable Block filter) {
        SimpleContainer inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (isSeed(task, inv.m_8020_(i), filter)) return true;
        }
        return false;
    }

    /** Where she can draw what she needs: the nearest usable chest holding it, among the
     *  containers the task names, else among the employer's territory chests. */
    @Nullable
    private static BlockPos findChestWith(KenshiMobBase mob, ServerLevel sl,
                                          @Nullable WorkPlan.WorkTask task, String port,
                                          Predicate<ItemStack> want) {
        List<BlockPos> chosen = task == null ? List.of() : WorkItems.containers(task.input(port));
        UUID owner = WorkSite.employer(mob);
        // Task-named containers are used even if none holds the item; with none named and no
        // employer the pool is empty and the result null.
        Iterable<BlockPos> pool = !chosen.isEmpty() ? chosen
            : owner == null ? List.<BlockPos>of() : TerritoryChestRegistry.get(sl).chestsOf(sl, owner);
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (BlockPos p : pool) {
            Container cont = Containers.loaded(sl, p);
            if (cont == null || !ChestFilters.isUsable(sl, p)) continue;
            boolean has = false;
            // Stops reading a chest at its first matching slot.
            for (int i = 0; i < cont.m_6643_() && !has; i++) {
                if (want.test(cont.m_8020_(i))) has = true;
            }
            if (!has) continue;
            double dist = mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
            if (dist < bestD) { bestD = dist; best = p; }
        }
        return best;
    }

    /**
     * Returns without spending anything when the crop refuses fertilizing; otherwise one
     * fertilizer item is taken before the growth step, and level event 1505 is fired at the plot.
     */
    private void fertilize(ServerLevel sl, CropBlock crop, BlockState state) {
        if (!crop.m_7370_(sl, cropPos, state, sl.m_5776_())) return;
        consumeOneBonemeal();
        crop.m_214148_(sl, sl.f_46441_, cropPos, state);
        sl.m_46796_(1505, cropPos, 0);
    }

    /** A fertilizer for this task's `fertilizer` input; bone meal when no task or no choice. */
    private static boolean isFertilizer(@Nullable WorkPlan.WorkTask task, ItemStack s) {
        // With no task only bone meal counts.
        if (task == null) return s.m_41720_() == Items.f_42499_;
        return WorkItems.accepts(task.input("fertilizer"), s,
            x -> x.m_41720_() == Items.f_42499_);
    }

    /**
     * Checks the pack with isFertilizer, so fertilizers the task names count as well as bone meal.
     */
    private static boolean hasBonemeal(KenshiMobBase mob, @Nullable WorkPlan.WorkTask task) {
        SimpleContainer inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (isFertilizer(task, inv.m_8020_(i))) return true;
        }
        return false;
    }

    /**
     * Removes one item from the first fertilizer stack in slot order; with none it does nothing.
     */
    private void consumeOneBonemeal() {
        SimpleContainer inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (isFertilizer(task, s)) { s.m_41774_(1); return; }
        }
    }

    /**
     * Sends a work-urgency move request with steering off at most once every 20 calls; the target
     * is the block's horizontal centre at the block's own height.
     */
    private void walkTo(BlockPos p) {
        if (--repath <= 0) {
            repath = 20;
            mob.locomotion.request(
                new MoveIntent(new Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5), Urgency.WORK, 0.8)
                    .withSteering(false));
        }
    }

    /**
     * The crop pass is done: finish the dispatched job and head for a chest to unload
     * what she carries.
     */
    private void endCropPhase(ServerLevel sl) {
        cropPos = null;
        if (task != null) WorkDispatch.done(mob);
        Set<Item> carrying = toDeposit();
        // With nothing to carry both targets are null, so the next continue check ends the goal.
        if (carrying.isEmpty()) return;
        depositSet.clear();
        depositSet.addAll(carrying);
        // A null result here also ends the goal; the items stay in her pack.
        depositPos = resolveDepositPos(mob, sl, carrying, task);
    }

    /** What she unloads: with a task and a harvest, just the harvest — unless her pack is
     *  full, in which case everything she need not keep. Otherwise everything she need
     *  not keep. */
    private Set<Item> toDeposit() {
        if (task == null || produced.isEmpty()) return depositableItems(mob);
        Set<Item> out = new HashSet<>();
        SimpleContainer inv = mob.getPersonalInventory();
        // Full means no empty slot; one empty slot keeps the unload to harvest items. With every
        // slot filled, each item type not marked as kept is added on top of the harvest.
        boolean full = true;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41619_()) full = false;
            else if (produced.contains(s.m_41720_())) out.add(s.m_41720_());
        }
        if (full) {
            for (int i = 0; i < inv.m_6643_(); i++) {
                ItemStack s = inv.m_8020_(i);
                if (!s.m_41619_() && !WorkTidyGoal.isKeepItem(mob, s)) out.add(s.m_41720_());
            }
        }
        return out;
    }

    /**
     * Every item type in the pack that WorkTidyGoal does not mark to keep.
     */
    private static Set<Item> depositableItems(KenshiMobBase mob) {
        Set<Item> out = new HashSet<>();
        SimpleContainer inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_41619_() && !WorkTidyGoal.isKeepItem(mob, s)) out.add(s.m_41720_());
        }
        return out;
    }

    /**
     * Task-named output containers are tried in list order and the first able to take something
     * wins; with none named, the nearest employer territory chest able to take something is used.
     * With no task the result is null.
     */
    @Nullable
    private static BlockPos resolveDepositPos(KenshiMobBase mob, ServerLevel sl,
                                              Set<Item> carrying, @Nullable WorkPlan.WorkTask task) {
        if (task != null) {
            List<BlockPos> chosen = WorkItems.containers(task.output());
            if (!chosen.isEmpty()) {
                for (BlockPos p : chosen) if (canDepositAt(sl, p, carrying)) return p;
                return null;
            }
            UUID depositOwner = WorkSite.employer(mob);
            if (depositOwner == null) return null;
            BlockPos bestChest = null; double bestChestD = Double.MAX_VALUE;
            for (BlockPos p : TerritoryChestRegistry.get(sl).chestsOf(sl, depositOwner)) {
                if (!canDepositAt(sl, p, carrying)) continue;
                double dist = mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
                if (dist < bestChestD) { bestChestD = dist; bestChest = p; }
            }
            return bestChest;
        }
        return null;
    }

    /**
     * Needs a loaded, usable chest whose filter allows at least one carried item, plus a free slot
     * or a non-full, allowed stack of a carried item.
     */
    private static boolean canDepositAt(ServerLevel sl, BlockPos p, Set<Item> carrying) {
        Container cont = Containers.loaded(sl, p);
        if (cont == null) return false;
        if (!ChestFilters.isUsable(sl, p)) return false;
        boolean anyAllowed = false;
        for (Item it : carrying) {
            if (ChestFilters.isAllowed(sl, p, new ItemStack(it))) { anyAllowed = true; break; }
        }
        if (!anyAllowed) return false;
        for (int i = 0; i < cont.m_6643_(); i++) {
            ItemStack s = cont.m_8020_(i);
            // An empty slot takes any carried item the chest allows. Otherwise the chest needs a
            // non-full, allowed stack of an item she carries.
            if (s.m_41619_()) return true;
            if (carrying.contains(s.m_41720_()) && s.m_41613_() < s.m_41741_()
                    && ChestFilters.isAllowed(sl, p, s)) return true;
        }
        return false;
    }

    /**
     * Mirrors tickFetchSupply: walk or reach remotely, wait for the visit to settle, then offer
     * every pack stack of a depositSet item the chest filter allows. The target and produced are
     * cleared after this one pass, whatever moved.
     */
    private void tickDeposit(ServerLevel sl) {
        if (depositPos == null) return;
        double distSq = mob.m_20275_(depositPos.m_123341_() + 0.5, depositPos.m_123342_() + 0.5, depositPos.m_123343_() + 0.5);
        if (distSq > REACH_SQ && !ChestVisit.remote(sl, mob, depositPos)) {
            walkTo(depositPos);
            return;
        }
        mob.locomotion.hold();
        Container cont = Containers.loaded(sl, depositPos);
        // An unloaded chest drops the deposit; produced is kept in that case.
        if (cont == null) { depositPos = null; return; }
        if (!chestVisit.arrive(sl, mob, depositPos)) return;
        SimpleContainer inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41619_() || !depositSet.contains(s.m_41720_())) continue;
            if (ChestFilters.isAllowed(sl, depositPos, s)) ItemTransfer.addStack(cont, s);
        }
        cont.m_6596_();
        chestVisit.close(sl, depositPos);
        depositPos = null;
        produced.clear();
    }

    /** A located crop: the plot and, when seed or fertilizer has to come out of a chest
     *  first, that chest. */
    private record Located(BlockPos cropPos, @Nullable BlockPos chestPos, int fetch,
                           boolean plant) {}

    /** A template registry id (`minecraft:wheat`) as the crop block itself — the field
     *  filter for seed and the harvest's crop check. No/unknown id = no filter. */
    @Nullable
    private static Block resolveCropFilterId(@Nullable String itemId) {
        if (itemId == null || itemId.isEmpty()) return null;
        // An unparsable id also gives null here and so no filter.
        ResourceLocation id = ResourceLocation.m_135820_(itemId);
        if (id == null) return null;
        Item item = BuiltInRegistries.f_257033_.m_6612_(id).orElse(null);
        // Ids of items that are not block items for a crop block also mean no filter.
        return item instanceof BlockItem bi && bi.m_40614_() instanceof CropBlock ? bi.m_40614_() : null;
    }

    /**
     * Scans around the task's position, or around the employer's anchor at her height with the
     * site radius and 8 blocks up and down, or around her own block with no task; a task without
     * position or anchor finds nothing. The nearest ripe crop wins, then the nearest bare plot if
     * seed is carried or in a chest, then the nearest growing crop if fertilizer is carried or in
     * a chest.
     */
    @Nullable
    private static Located locate(KenshiMobBase mob, ServerLevel sl, @Nullable WorkPlan.WorkTask task) {
        int radius = SCAN_R;
        int yHalf = 4;
        BlockPos origin;
        Block cropFilter;
        if (task != null && task.pos() != null) {
            origin = task.pos();
            cropFilter = resolveCropFilterId(task.param("crop"));
        } else if (task != null) {
            UUID owner = WorkSite.employer(mob);
            BlockPos beacon = WorkSite.anchor(sl, owner);
            if (beacon == null) return null;
            origin = new BlockPos(beacon.m_123341_(), mob.m_146904_(), beacon.m_123343_());
            radius = WorkSite.radius(sl, owner);
            yHalf = 8;
            cropFilter = resolveCropFilterId(task.param("crop"));
        } else {
            origin = mob.m_20183_();
            cropFilter = null;
        }
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        BlockPos bestMature = null, bestImmature = null, bestEmpty = null;
        double bestMatureD = Double.MAX_VALUE, bestImmatureD = Double.MAX_VALUE, bestEmptyD = Double.MAX_VALUE;
        int x0 = origin.m_123341_() - radius, x1 = origin.m_123341_() + radius;
        int y0 = origin.m_123342_() - yHalf,  y1 = origin.m_123342_() + yHalf;
        int z0 = origin.m_123343_() - radius, z1 = origin.m_123343_() + radius;
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            // One loaded-chunk probe per column, not per block.
            if (!LoadedChunks.chunk(sl, x >> 4, z >> 4)) continue;
            for (int y = y0; y <= y1; y++) {
                m.m_122178_(x, y, z);
                BlockState st = sl.m_8055_(m);
                // Farmland counts as a bare plot only with air right above; that air block is
                // recorded, and distance is measured to its centre.
                if (st.m_60713_(Blocks.f_50093_)) {
                    BlockPos above = m.m_7494_();
                    if (sl.m_8055_(above).m_60795_()) {
                        double emptyDist = mob.m_20275_(x + 0.5, y + 1.5, z + 0.5);
                        if (emptyDist < bestEmptyD) { bestEmptyD = emptyDist; bestEmpty = above.m_7949_(); }
                    }
                } else if (st.m_60734_() instanceof CropBlock crop
                        && (cropFilter == null || crop == cropFilter)) {
                    double d = mob.m_20275_(x + 0.5, y + 0.5, z + 0.5);
                    if (crop.m_52307_(st)) {
                        if (d < bestMatureD) { bestMatureD = d; bestMature = m.m_7949_(); }
                    } else if (d < bestImmatureD) {
                        bestImmatureD = d; bestImmature = m.m_7949_();
                    }
                }
            }
        }
        // Ripe crops need no supplies, so they are returned first.
        if (bestMature != null) return new Located(bestMature, null, FETCH_NONE, false);
        // A bare plot awaiting seed is checked before the growing crop.
        if (bestEmpty != null) {
            if (hasSeed(mob, task, cropFilter)) return new Located(bestEmpty, null, FETCH_NONE, true);
            BlockPos seedChest = findChestWith(mob, sl, task, "seed",
                stack -> isSeed(task, stack, cropFilter));
            // With bare plots but no seed anywhere, the search falls through to growing crops.
            if (seedChest != null) return new Located(bestEmpty, seedChest, FETCH_SEED, true);
        }
        if (bestImmature == null) return null;
        // Growing crops are offered only when fertilizer is in hand or in a chest; otherwise
        // nothing is found even if they exist.
        if (hasBonemeal(mob, task)) return new Located(bestImmature, null, FETCH_NONE, false);
        BlockPos chest = findBonemealChest(mob, sl, task);
        if (chest == null) return null;
        return new Located(bestImmature, chest, FETCH_BONEMEAL, false);
    }

    /**
     * Copies a located target into the goal's fields and zeroes repath so walking starts at once.
     */
    private boolean findWork(ServerLevel sl) {
        Located l = locate(mob, sl, task);
        if (l == null) return false;
        cropPos = l.cropPos();
        repath = 0;
        chestPos = l.chestPos();
        fetching = l.fetch();
        planting = l.plant();
        // The pass follows what was found: bare soil to plant, a ripe crop, or a growing one.
        if (planting) phase = PHASE_PLANT;
        else if (sl.m_8055_(cropPos).m_60734_() instanceof CropBlock crop
                 && crop.m_52307_(sl.m_8055_(cropPos)))
            phase = PHASE_HARVEST;
        else phase = PHASE_FERTILIZE;
        return true;
    }

    /**
     * Values for fetching and for Located.fetch.
     */
    private static final int FETCH_NONE = 0;
    private static final int FETCH_BONEMEAL = 1;
    private static final int FETCH_SEED = 2;

    /**
     * A loaded, usable container holding at least one stack isFertilizer accepts for this task.
     */
    private static boolean hasFertilizerAt(ServerLevel sl, BlockPos p,
                                           @Nullable WorkPlan.WorkTask task) {
        Container cont = Containers.loaded(sl, p);
        if (cont == null) return false;
        if (!ChestFilters.isUsable(sl, p)) return false;
        for (int i = 0; i < cont.m_6643_(); i++) {
            if (isFertilizer(task, cont.m_8020_(i))) return true;
        }
        return false;
    }

    /**
     * Task-named fertilizer containers are tried in list order, else the nearest employer
     * territory chest with fertilizer. The block scan around her runs only with no task or no
     * employer, and it matches as with no task, so bone meal only.
     */
    @Nullable
    private static BlockPos findBonemealChest(KenshiMobBase mob, ServerLevel sl,
                                              @Nullable WorkPlan.WorkTask task) {
        if (task != null) {
            List<BlockPos> chosen = WorkItems.containers(task.input("fertilizer"));
            if (!chosen.isEmpty()) {
                for (BlockPos p : chosen) if (hasFertilizerAt(sl, p, task)) return p;
                return null;
            }
            UUID owner = WorkSite.employer(mob);
            if (owner != null) {
                BlockPos best = null; double bestD = Double.MAX_VALUE;
                for (BlockPos p : TerritoryChestRegistry.get(sl).chestsOf(sl, owner)) {
                    if (!hasFertilizerAt(sl, p, task)) continue;
                    double dist = mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
                    if (dist < bestD) { bestD = dist; best = p; }
                }
                return best;
            }
        }
        // Fallback: scan the blocks around her for any usable chest holding bone meal.
        BlockPos at = mob.m_20183_();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        // Probes every position in the box through Containers.loaded and keeps the nearest usable
        // one holding bone meal.
        for (int dx = -CHEST_R; dx <= CHEST_R; dx++)
            for (int dy = -3; dy <= 3; dy++)
                for (int dz = -CHEST_R; dz <= CHEST_R; dz++) {
                    BlockPos p = at.m_7918_(dx, dy, dz);
                    Container cont = Containers.loaded(sl, p);
                    if (cont == null) continue;
                    if (!ChestFilters.isUsable(sl, p)) continue;
                    boolean has = false;
                    for (int i = 0; i < cont.m_6643_(); i++) {
                        if (isFertilizer(null, cont.m_8020_(i))) { has = true; break; }
                    }
                    if (!has) continue;
                    double dist = mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
                    if (dist < bestD) { bestD = dist; best = p; }
                }
        return best;
    }
}
