package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.territory.ChestFilters;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryChestRegistry;
import com.alvidor.territory.TerritoryData;
import com.alvidor.util.Containers;
import com.alvidor.util.LoadedChunks;
import com.alvidor.work.WorkDispatch;
import com.alvidor.work.WorkItems;
import com.alvidor.work.WorkPlan;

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
import net.minecraft.world.InteractionHand;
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
 * Works a farm plot for a plan task: harvests mature crops, replants empty farmland and bonemeals
 * growing crops. Seeds and fertiliser are fetched from a chest when the mob carries none, and the
 * harvest is banked in the task's output chest or, with none given, in the owner's territory chests.
 *
 * <p>The task may pin the plot ({@code pos}) and name the crop ({@code crop} param); seed and
 * fertiliser chests come from the task's {@code seed}/{@code fertilizer} inputs when listed.
 */
public class FarmWorkGoal extends Goal {

    private static final int SCAN_R = 24;
    private static final int CHEST_R = 16;
    private static final double REACH_SQ = 6.25;          // 2.5 blocks
    private static final int SCAN_INTERVAL = 60;

    /** Items drawn from a chest per supply fetch. */
    private static final int BONEMEAL_FETCH = 16;

    /** Crop actions before the chain ends and the carried harvest is banked. */
    private static final int MAX_CHAIN = 48;

    private final KenshiMobBase mob;
    /** Crop or empty soil currently being worked. */
    private BlockPos cropPos;
    /** Why the mob is heading to a chest: 0 nothing, 1 bonemeal, 2 replant seeds. */
    private int fetching = 0;
    /** True while {@link #cropPos} is a tilled plot to plant (phase 1), not a crop. */
    private boolean planting;
    private int phase = 0;   // 0 = harvesting mature crops, 1 = replanting bare soil, 2 = fertilising
    private static final int PHASE_HARVEST = 0, PHASE_PLANT = 1, PHASE_FERTILIZE = 2;
    /**
     * Gives a 13 × 13 area around the current target.
     */
    private static final int NEAR_R = 6;         // same-phase crops scanned for chaining

    /** Tick until which drops are gathered after a harvest. */
    private int pickupUntil = 0;

    private int actCd = 0;                       // ticks until the next harvest/plant/fertilise
    private static final int ACT_PERIOD = 9;     // ~2 clicks/s — quick rounds of harvest/plant/fertilise

    /** Chest to draw seeds or bonemeal from. */
    private BlockPos chestPos;

    /** Chest to bank the carried items in. */
    private BlockPos depositPos;
    private final ChestVisit chestVisit = new ChestVisit();
    private int scanCd = 0, repath = 0;
    /** Crop actions in the current chain, capped at {@link #MAX_CHAIN}. */
    private int chainCount = 0;
    /** The plan task being worked. */
    @Nullable
    private WorkPlan.WorkTask task;
    /** Item types picked up from harvests since the last deposit. */
    private final Set<Item> produced = new HashSet<>();
    /** Item types to bank on the current deposit trip. */
    private final Set<Item> depositSet = new HashSet<>();

    /** fetching values */
    private static final int FETCH_NONE = 0, FETCH_BONEMEAL = 1, FETCH_SEED = 2;

    public FarmWorkGoal(KenshiMobBase mob) {
        this.mob = mob;
        // Claiming movement and looking keeps goals that need either from running beside this one.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return false;
        if (mob.isDown() || mob.isCrawling() || mob.m_5448_() != null) return false;
        if (mob.warnTargetId >= 0 || mob.arrestTargetId >= 0) return false;
        // The countdown only lets a full scan through once every SCAN_INTERVAL (60) checks. The
        // early returns above skip it, so the count does not advance while the mob is down,
        // fighting or busy with a warn or arrest target.
        if (--scanCd > 0) return false;
        scanCd = SCAN_INTERVAL;
        if (!WorkDispatch.isDriven(mob, level)) return false;
        task = WorkDispatch.taskFor(mob, level, StationKind.FARM_PLOT);
        if (task == null) return false;             // plan-driven only — no task, no work
        // Each fresh start gives the new plot a full MAX_CHAIN clicks.
        chainCount = 0;
        if (findWork(level)) return true;
        // No work left — bank the carried items
        WorkDispatch.noWork(mob, level);
        Set<Item> held = toDeposit();
        if (!held.isEmpty()) {
            depositSet.clear();
            depositSet.addAll(held);
            // This is a snapshot: tickDeposit moves only these types, even if other items are
            // picked up before arrival.
            depositPos = resolveDepositPos(mob, level, held, task);
            return depositPos != null;
        }
        return false;
    }

    @Override
    public boolean m_8045_() {
        // Dropping out of work drive, going down or gaining a target ends the goal, and the stop
        // step closes any open chest visit.
        return (cropPos != null || depositPos != null) && !mob.isDown() && mob.m_5448_() == null
                && mob.m_9236_() instanceof ServerLevel level && WorkDispatch.isDriven(mob, level);
    }

    @Override
    public void m_8041_() {
        // A pending deposit chest is closed in preference to the supply chest. All targets are
        // cleared so the next start begins empty.
        if (mob.m_9236_() instanceof ServerLevel level) chestVisit.close(level, depositPos != null ? depositPos : chestPos);
        cropPos = null;
        chestPos = null;
        depositPos = null;
        fetching = 0;
        planting = false;
        mob.locomotion.hold();
    }

    @Override
    public void m_8037_() {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return;
        // Order matters: a deposit trip runs first, then a supply fetch, and only then work on
        // cropPos.
        if (depositPos != null) {
            tickDeposit(level);
            return;
        }
        if (cropPos == null) return;
        if (fetching != FETCH_NONE) {
            tickFetchSupply(level);
            return;
        }
        double dSq = mob.m_20275_(cropPos.m_123341_() + 0.5, cropPos.m_123342_() + 0.5, cropPos.m_123343_() + 0.5);
        if (dSq > REACH_SQ) {
            walkTo(cropPos);
            return;
        }
        mob.locomotion.hold();
        mob.m_21563_().m_24946_(cropPos.m_123341_() + 0.5, cropPos.m_123342_() + 0.5, cropPos.m_123343_() + 0.5);

        // Gather drops from the crops we've been knocking over.
        if (mob.f_19797_ < pickupUntil && !pickUpDrops(level)) pickupUntil = 0;   // nothing left, so stop early

        // One action every ACT_PERIOD (9) ticks. Drop gathering above still runs every tick.
        if (--actCd > 0) return;
        actCd = ACT_PERIOD;
        BlockState state = level.m_8055_(cropPos);
        mob.setAttackVariant((byte) 2);
        mob.m_6674_(InteractionHand.OFF_HAND);
        if (planting) {
            // The soil is rechecked at click time because the spot may have been filled since it
            // was picked.
            if (state.m_60795_() && level.m_8055_(cropPos.m_7495_()).m_60713_(Blocks.f_50093_)) plantSeed(level);
            planting = false;                       // one plant per click — re-pick the target
        } else if (state.m_60734_() instanceof CropBlock crop) {
            if (crop.m_52307_(state)) harvest(level);
            else if (hasBonemeal(mob, task)) fertilize(level, crop, state);
        }
        // Chain to the next crop of the current phase, up to MAX_CHAIN actions.
        if (++chainCount >= MAX_CHAIN) {
            endCropPhase(level);
            return;
        }
        // Chaining stays within the current phase. Only when the patch has nothing more of that
        // phase does a full rescan run, and that rescan may switch phase or start a supply fetch.
        BlockPos next = findNear(level, cropPos);
        if (next != null) {
            cropPos = next;
            repath = 0;
        } else if (!findWork(level)) {
            endCropPhase(level);
        }
    }

    /** The next crop for the current phase within NEAR_R — keeps the farmer in the patch. */
    @Nullable
    private BlockPos findNear(ServerLevel level, BlockPos from) {
        // The filter is rebuilt from the crop param on each call; null means any crop.
        Block filter = resolveCropFilterId(task == null ? null : task.param("crop"));
        // Planting and fertilising only chain while the mob carries seeds or bonemeal.
        boolean canFertilize = phase == PHASE_FERTILIZE && hasBonemeal(mob, task);
        boolean canPlant     = phase == PHASE_PLANT     && hasSeed(mob, task, filter);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        BlockPos best = null; double bestD = Double.MAX_VALUE;
        for (int dx = -NEAR_R; dx <= NEAR_R; dx++) {
            for (int dz = -NEAR_R; dz <= NEAR_R; dz++) {
                // Only one layer up or down from the current target, so the scan covers 13 × 13 ×
                // 3 = 507 positions.
                for (int dy = -1; dy <= 1; dy++) {
                    m.m_122178_(from.m_123341_() + dx, from.m_123342_() + dy, from.m_123343_() + dz);
                    // Positions whose chunk LoadedChunks reports as not loaded are skipped, along
                    // with the current target itself.
                    if (m.equals(from) || !LoadedChunks.chunk(level, m.m_123341_() >> 4, m.m_123343_() >> 4)) continue;
                    BlockState s = level.m_8055_(m);
                    boolean ok;
                    if (phase == PHASE_HARVEST) {
                        ok = s.m_60734_() instanceof CropBlock crop && (filter == null || crop == filter) && crop.m_52307_(s);
                    } else if (canPlant) {
                        ok = s.m_60795_() && level.m_8055_(m.m_7495_()).m_60713_(Blocks.f_50093_);
                    } else if (canFertilize) {
                        ok = s.m_60734_() instanceof CropBlock crop && (filter == null || crop == filter) && !crop.m_52307_(s);
                    } else {
                        ok = false;
                    }
                    if (ok) {
                        // Nearest is measured from the current target, not from the mob.
                        double d = from.m_123331_(m);
                        if (d < bestD) { bestD = d; best = m.m_7949_(); }
                    }
                }
            }
        }
        // planting is set only on a hit. Otherwise it keeps the false value the last click left,
        // so a click never plants outside the planting phase.
        if (best != null) planting = (phase == PHASE_PLANT);
        return best;
    }

    /** Walk to the seed/bonemeal chest and draw up to {@link #BONEMEAL_FETCH} items. */
    private void tickFetchSupply(ServerLevel level) {
        // A fetch with no chest is dropped, and the crop is worked on the next tick.
        if (chestPos == null) {
            fetching = FETCH_NONE;
            return;
        }
        double dSq = mob.m_20275_(chestPos.m_123341_() + 0.5, chestPos.m_123342_() + 0.5, chestPos.m_123343_() + 0.5);
        if (dSq > REACH_SQ) {
            walkTo(chestPos);
            return;
        }
        mob.locomotion.hold();
        Container cont = Containers.loaded(level,chestPos);
        if (cont == null) {
            fetching = FETCH_NONE;
            return;
        }
        // Arrival can take several ticks, and the mob stays parked here until the visit lets it at
        // the chest.
        if (!chestVisit.arrive(level, mob, chestPos)) return;   // wait for the chest visit
        SimpleContainer inv = mob.getPersonalInventory();
        // At most 16 items are drawn across all matching stacks. For example, stacks of 10 and 12
        // give 10 + 6.
        int need = BONEMEAL_FETCH;
        for (int i = 0; i < cont.m_6643_() && need > 0; i++) {
            ItemStack stack = cont.m_8020_(i);
            // A seed fetch draws only seeds the task's seed input accepts, limited to the crop
            // named by the crop param when one is set.
            if (fetching == FETCH_BONEMEAL ? isFertilizer(task, stack)
                    : isSeed(task, stack, resolveCropFilterId(task == null ? null : task.param("crop")))) {
                int take = Math.min(need, stack.m_41613_());
                ItemStack moved = stack.m_41620_(take);
                // When the add is refused, the split count goes back onto the chest stack and the
                // draw stops.
                if (!ItemTransfer.addStack(inv, moved)) {
                    stack.m_41769_(moved.m_41613_());
                    break;
                }
                need -= take;
            }
        }
        cont.m_6596_();
        // The visit is closed and the fetch cleared even when nothing was drawn. The next tick
        // works the crop, where planting or fertilising without supplies does nothing.
        chestVisit.close(level, chestPos);
        fetching = FETCH_NONE;
    }

    private void harvest(ServerLevel level) {
        // Break the crop with drops and claim the fresh drops for this mob.
        level.m_46953_(cropPos, true, mob);
        AABB box = new AABB(cropPos).m_82400_(1.5);
        // Drops within 1.5 blocks of the broken crop are tagged with this mob's UUID through
        // HarvestClaim.
        for (ItemEntity e : level.m_45976_(ItemEntity.class, box)) HarvestClaim.claim(e, mob.m_20148_());
        // 40 ticks.
        pickupUntil = mob.f_19797_ + 40;   // keep gathering the drops for 2s
    }

    /**
     * Take nearby unclaimed item drops into the personal inventory.
     * @return true if any unclaimed drops were found nearby
     */
    private boolean pickUpDrops(ServerLevel level) {
        AABB box = new AABB(mob.m_20183_()).m_82400_(3.0);
        SimpleContainer inv = mob.getPersonalInventory();
        boolean any = false;
        for (ItemEntity ie : level.m_45976_(ItemEntity.class, box)) {
            // A drop that the next check skips still counts as found, so the pickup window stays
            // open while it lies there.
            if (!ie.m_6084_() || HarvestClaim.isForeign(ie, mob.m_20148_())) continue;
            any = true;
            if (ie.m_32063_()) continue;
            ItemStack st = ie.m_32055_();
            if (st.m_41619_()) continue;
            // The type is recorded before the add, even if nothing fits, so toDeposit still treats
            // it as harvest.
            produced.add(st.m_41720_());
            ItemTransfer.addStack(inv, st);
            if (st.m_41619_()) ie.m_146870_();
            else ie.m_32045_(st);
            level.m_5594_(null, mob.m_20183_(), SoundEvents.f_12019_, SoundSource.NEUTRAL, 0.4f, 1.6f);
        }
        return any;
    }

    /**
     * This plants only the named crop when the task sets one. It places the crop's default state
     * and uses one item from the first matching stack.
     */
    private void plantSeed(ServerLevel level) {
        Block filter = resolveCropFilterId(task == null ? null : task.param("crop"));
        SimpleContainer inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            if (!isSeed(task, stack, filter)) continue;
            // The cast holds because isSeed already required a BlockItem.
            Block crop = ((BlockItem) stack.m_41720_()).m_40614_();
            level.m_46597_(cropPos, crop.m_49966_());
            stack.m_41774_(1);
            level.m_5594_(null, cropPos, SoundEvents.f_11839_, SoundSource.BLOCKS, 0.6f, 1.0f);
            return;
        }
    }

    /** True for an item that plants a crop — when {@code filter} is non-null, only that crop, and
     * with a task, only stacks its {@code seed} input accepts. */
    private static boolean isSeed(@Nullable WorkPlan.WorkTask task, ItemStack stack, @Nullable Block filter) {
        if (stack.m_41619_() || !(stack.m_41720_() instanceof BlockItem bi)) return false;
        if (!(bi.m_40614_() instanceof CropBlock)) return false;
        if (filter != null && bi.m_40614_() != filter) return false;
        if (task == null) return true;
        return WorkItems.accepts(task.input("seed"), stack, s -> true);
    }

    private static boolean hasSeed(KenshiMobBase mob, @Nullable WorkPlan.WorkTask task, @Nullable Block filter) {
        SimpleContainer inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (isSeed(task, inv.m_8020_(i), filter)) return true;
        }
        return false;
    }

    /**
     * The nearest usable chest holding any stack {@code want} accepts, picked from the task's
     * {@code port} containers, or from the owner's territory chests when the task lists none.
     */
    @Nullable
    private static BlockPos findChestWith(KenshiMobBase mob, ServerLevel level, @Nullable WorkPlan.WorkTask task,
                                          String port, Predicate<ItemStack> want) {
        // When the task lists containers for the port, they replace the territory chests entirely,
        // even if none of them holds the item. With no listed containers and no owner, the pool is
        // empty and the result is null.
        List<BlockPos> chosen = task == null ? List.of()
                : WorkItems.containers(task.input(port));
        UUID owner = mob.getOwnerUUID().orElse(null);
        Iterable<BlockPos> pool = !chosen.isEmpty() ? chosen : owner == null ? List.<BlockPos>of()
                : TerritoryChestRegistry.get(level).chestsOf(level, owner);
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (BlockPos p : pool) {
            Container cont = Containers.loaded(level,p);
            if (cont == null || !ChestFilters.isUsable(level, p)) continue;
            boolean has = false;
            for (int i = 0; i < cont.m_6643_() && !has; i++) {
                if (want.test(cont.m_8020_(i))) has = true;
            }
            if (!has) continue;
            double d = mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
            if (d < bestD) { bestD = d; best = p; }
        }
        return best;
    }

    private void fertilize(ServerLevel level, CropBlock crop, BlockState state) {
        // Bonemeal is consumed only after the crop accepts it as a growth target.
        if (!crop.m_7370_(level, cropPos, state, level.m_5776_())) return;
        consumeOneBonemeal();
        crop.m_214148_(level, level.f_46441_, cropPos, state);
        level.m_46796_(1505, cropPos, 0);    // green particle burst
    }

    /** True for an item a plot can spread: bonemeal, or a stack the task's {@code fertilizer}
     * port accepts. */
    private static boolean isFertilizer(@Nullable WorkPlan.WorkTask task, ItemStack stack) {
        if (task == null) return stack.m_41720_() == Items.f_42499_;
        return WorkItems.accepts(task.input("fertilizer"), stack,
                s -> s.m_41720_() == Items.f_42499_);
    }

    private static boolean hasBonemeal(KenshiMobBase mob, @Nullable WorkPlan.WorkTask task) {
        SimpleContainer inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (isFertilizer(task, inv.m_8020_(i))) return true;
        }
        return false;
    }

    private void consumeOneBonemeal() {
        SimpleContainer inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            if (isFertilizer(task, stack)) { stack.m_41774_(1); return; }
        }
    }

    private void walkTo(BlockPos p) {
        // A move is requested at most every 20 ticks while walking. findWork and chaining reset
        // repath to 0 so a new target gets an immediate request.
        if (--repath <= 0) {
            repath = 20;
            // The target is centred on x and z, at the block's base height.
            mob.locomotion.request(new MoveIntent(
                    new Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5),
                    Urgency.WORK, 0.8)
                    .withSteering(false));
        }
    }

    /** Ends the crop chain: reports the task done and heads off to bank the carried items. */
    private void endCropPhase(ServerLevel level) {
        cropPos = null;
        // The task is reported done even when the chain ended at the cap.
        if (task != null) WorkDispatch.done(mob);   // one plot done
        Set<Item> carrying = toDeposit();
        // With nothing to bank, both targets are now null, so the goal stops and the next start
        // rescans.
        if (carrying.isEmpty()) return;
        depositSet.clear();
        depositSet.addAll(carrying);
        // This can be null when no chest has room; the goal then stops and the items stay carried.
        depositPos = resolveDepositPos(mob, level, carrying, task);
    }

    /**
     * The item types worth banking: with a task and a fresh harvest, the harvested types — plus
     * every non-keep item when the inventory is full. Otherwise every non-keep item.
     */
    private Set<Item> toDeposit() {
        // Without a task or a recorded harvest, everything except keep items is banked.
        if (task == null || produced.isEmpty()) return depositableItems(mob);
        Set<Item> out = new HashSet<>();
        SimpleContainer inv = mob.getPersonalInventory();
        // The inventory counts as full only with no empty slot. With even one free slot, the trip
        // banks just the harvested types.
        boolean full = true;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack st = inv.m_8020_(i);
            if (st.m_41619_()) full = false;
            else if (produced.contains(st.m_41720_())) out.add(st.m_41720_());
        }
        if (full) for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack st = inv.m_8020_(i);
            if (!st.m_41619_() && !WorkTidyGoal.isKeepItem(mob, st)) out.add(st.m_41720_());
        }
        return out;
    }

    /** Carried items worth banking — everything but the mob's keep items. */
    private static Set<Item> depositableItems(KenshiMobBase mob) {
        Set<Item> out = new HashSet<>();
        SimpleContainer inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack st = inv.m_8020_(i);
            if (!st.m_41619_() && !WorkTidyGoal.isKeepItem(mob, st)) out.add(st.m_41720_());
        }
        return out;
    }

    /**
     * The container to bank the harvest in: the task's {@code output} chest (first one accepting),
     * or — with nothing pinned — the nearest territory chest with room for the carried types.
     * @return the chest, or null when nothing can take any of the carried items
     */
    @Nullable
    private static BlockPos resolveDepositPos(KenshiMobBase mob, ServerLevel level, Set<Item> carrying,
                                              @Nullable WorkPlan.WorkTask task) {
        // Without a task there is no deposit chest, so carried items stay carried.
        if (task != null) {
            List<BlockPos> chosen = WorkItems.containers(task.output());
            if (!chosen.isEmpty()) {
                // This takes the first pinned chest with room, in list order, not the nearest.
                // When none has room the result is null, even though territory chests might have
                // room.
                for (BlockPos p : chosen) if (canDepositAt(level, p, carrying)) return p;
                return null;
            }
            UUID depositOwner = mob.getOwnerUUID().orElse(null);
            if (depositOwner == null) return null;
            BlockPos best = null;
            double bestD = Double.MAX_VALUE;
            for (BlockPos p : TerritoryChestRegistry.get(level).chestsOf(level, depositOwner)) {
                if (!canDepositAt(level, p, carrying)) continue;
                double d = mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
                if (d < bestD) { bestD = d; best = p; }
            }
            return best;
        }
        return null;
    }

    private static boolean canDepositAt(ServerLevel level, BlockPos p, Set<Item> carrying) {
        Container cont = Containers.loaded(level,p);
        if (cont == null) return false;
        if (!ChestFilters.isUsable(level, p)) return false;
        for (int i = 0; i < cont.m_6643_(); i++) {
            ItemStack st = cont.m_8020_(i);
            // Room means an empty slot or a non-full stack of a carried type.
            if (st.m_41619_()) return true;
            if (carrying.contains(st.m_41720_()) && st.m_41613_() < st.m_41741_()) return true;
        }
        return false;
    }

    /** Walk to the deposit chest and move every carried stack of the deposit types in. */
    private void tickDeposit(ServerLevel level) {
        if (depositPos == null) return;
        double dSq = mob.m_20275_(depositPos.m_123341_() + 0.5, depositPos.m_123342_() + 0.5, depositPos.m_123343_() + 0.5);
        if (dSq > REACH_SQ) {
            walkTo(depositPos);
            return;
        }
        mob.locomotion.hold();
        Container cont = Containers.loaded(level,depositPos);
        if (cont == null) {
            depositPos = null;
            return;
        }
        if (!chestVisit.arrive(level, mob, depositPos)) return;   // wait for the chest visit
        SimpleContainer inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack st = inv.m_8020_(i);
            // Each stack must also pass the chest's filter. Refused stacks stay carried.
            if (!st.m_41619_() && depositSet.contains(st.m_41720_())
                    && ChestFilters.isAllowed(level, depositPos, st))
                ItemTransfer.addStack(cont, st);
        }
        cont.m_6596_();
        chestVisit.close(level, depositPos);
        depositPos = null;
        // The harvest record is cleared even when some items stayed carried.
        produced.clear();   // harvest banked
    }

    /** A work target: the crop or soil, an optional supply chest, the fetch kind and whether to plant. */
    private record Located(BlockPos cropPos, @Nullable BlockPos chestPos, int fetch, boolean plant) {}

    /**
     * The crop block a plan task's {@code crop} param names by item id ({@code minecraft:wheat}),
     * or null for "any crop".
     */
    @Nullable
    private static Block resolveCropFilterId(@Nullable String itemId) {
        if (itemId == null || itemId.isEmpty()) return null;
        // An id that fails to parse, or an item that does not place a crop, falls back to any
        // crop.
        ResourceLocation id = ResourceLocation.m_135820_(itemId);
        if (id == null) return null;
        Item item = BuiltInRegistries.f_257033_.m_6612_(id).orElse(null);
        return item instanceof BlockItem bi && bi.m_40614_() instanceof CropBlock ? bi.m_40614_() : null;
    }

    /**
     * The nearest plot target, in priority order: mature crop (harvest), empty tilled soil (plant,
     * fetching seeds if needed), immature crop (fertilise, fetching bonemeal if needed).
     */
    @Nullable
    private static Located locate(KenshiMobBase mob, ServerLevel level, @Nullable WorkPlan.WorkTask task) {
        BlockPos origin;
        // The default box is 49 × 49 columns by 9 layers around the origin, which is 21,609
        // positions.
        int radius = SCAN_R, yHalf = 4;
        Block cropFilter;
        if (task != null && task.pos() != null) {
            origin = task.pos();
            cropFilter = resolveCropFilterId(task.param("crop"));
        } else if (task != null) {
            // Unpinned plan task — scan the owner's beacon territory with a wider vertical band.
            UUID owner = mob.getOwnerUUID().orElse(null);
            BlockPos beacon = owner == null ? null : TerritoryData.get(level).beaconOf(owner);
            if (beacon == null) return null;
            // The beacon's x and z are used at the mob's height. yHalf 8 gives 17 layers.
            origin = new BlockPos(beacon.m_123341_(), mob.m_146904_(), beacon.m_123343_());
            radius = Territories.beaconRadius(level, owner);
            yHalf = 8;
            cropFilter = resolveCropFilterId(task.param("crop"));
        } else {
            // No task — scan around the mob.
            origin = mob.m_20183_();
            cropFilter = null;
        }
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        BlockPos bestMature = null, bestImmature = null, bestEmpty = null;
        double dMature = Double.MAX_VALUE, dImmature = Double.MAX_VALUE, dEmpty = Double.MAX_VALUE;
        for (int x = origin.m_123341_() - radius; x <= origin.m_123341_() + radius; x++) {
            for (int z = origin.m_123343_() - radius; z <= origin.m_123343_() + radius; z++) {
                // A column in an unloaded chunk is skipped whole.
                if (!LoadedChunks.chunk(level, x >> 4, z >> 4)) continue;
                for (int y = origin.m_123342_() - yHalf; y <= origin.m_123342_() + yHalf; y++) {
                    m.m_122178_(x, y, z);
                    BlockState s = level.m_8055_(m);
                    // Soil with air above makes the block above an empty plot target. Soil is
                    // never a crop, so the loop moves on.
                    if (s.m_60713_(Blocks.f_50093_)) {
                        BlockPos above = m.m_7494_();
                        if (level.m_8055_(above).m_60795_()) {
                            // Distance is measured to the planting spot one block up.
                            double d = mob.m_20275_(x + 0.5, y + 1.5, z + 0.5);
                            if (d < dEmpty) { dEmpty = d; bestEmpty = above.m_7949_(); }
                        }
                        continue;
                    }
                    // The crop filter applies to mature and immature crops, but not to empty soil.
                    if (!(s.m_60734_() instanceof CropBlock crop) || (cropFilter != null && crop != cropFilter)) continue;
                    double dSq = mob.m_20275_(x + 0.5, y + 0.5, z + 0.5);
                    if (crop.m_52307_(s)) {
                        if (dSq < dMature) { dMature = dSq; bestMature = m.m_7949_(); }
                    } else if (dSq < dImmature) { dImmature = dSq; bestImmature = m.m_7949_(); }
                }
            }
        }
        // Any mature crop beats a nearer empty plot or growing crop.
        if (bestMature != null) return new Located(bestMature, null, FETCH_NONE, false);
        // Empty soil falls through to fertilising when neither the inventory nor any chest has a
        // seed.
        if (bestEmpty != null) {
            if (hasSeed(mob, task, cropFilter)) return new Located(bestEmpty, null, FETCH_NONE, true);
            BlockPos seedChest = findChestWith(mob, level, task, "seed",
                    st -> isSeed(task, st, cropFilter));
            if (seedChest != null) return new Located(bestEmpty, seedChest, FETCH_SEED, true);
        }
        if (bestImmature == null) return null;
        if (hasBonemeal(mob, task)) return new Located(bestImmature, null, FETCH_NONE, false);
        BlockPos chest = findBonemealChest(mob, level, task);
        if (chest == null) return null;    // no bonemeal anywhere — leave the crop to grow alone
        return new Located(bestImmature, chest, FETCH_BONEMEAL, false);
    }

    /** Adopt a plot target: {@code cropPos}, supply chest, fetch kind, {@code planting} and phase. */
    private boolean findWork(ServerLevel level) {
        Located w = locate(mob, level, task);
        if (w == null) return false;
        cropPos = w.cropPos();
        repath = 0;
        chestPos = w.chestPos();
        fetching = w.fetch();
        planting = w.plant();
        // The phase comes from the block at the target, not from the record. A fertilise target
        // reached through a bonemeal fetch gets PHASE_FERTILIZE, and the fetch runs before any
        // click.
        if (planting) phase = PHASE_PLANT;
        else if (level.m_8055_(cropPos).m_60734_() instanceof CropBlock c && c.m_52307_(level.m_8055_(cropPos)))
            phase = PHASE_HARVEST;
        else phase = PHASE_FERTILIZE;
        return true;
    }

    /** True when {@code p} is a usable chest holding a stack that counts as fertilizer for the task
     * (or, without a task, bonemeal). */
    private static boolean hasFertilizerAt(ServerLevel level, BlockPos p, @Nullable WorkPlan.WorkTask task) {
        Container cont = Containers.loaded(level, p);
        if (cont == null || !ChestFilters.isUsable(level, p)) return false;
        for (int i = 0; i < cont.m_6643_(); i++)
            if (isFertilizer(task, cont.m_8020_(i))) return true;
        return false;
    }

    /**
     * The bonemeal stock to walk to: the task's {@code fertilizer} chests when it names any (first
     * one stocked), else the nearest stocked chest of the owner's territory. Without a task or
     * owner, the nearest usable chest within {@link #CHEST_R} holding bonemeal.
     */
    @Nullable
    private static BlockPos findBonemealChest(KenshiMobBase mob, ServerLevel level,
                                              @Nullable WorkPlan.WorkTask task) {
        if (task != null) {
            List<BlockPos> chosen = WorkItems.containers(task.input("fertilizer"));
            if (!chosen.isEmpty()) {
                // This takes the first stocked chest in list order. When every listed chest is
                // empty the result is null, with no fallback to territory chests.
                for (BlockPos p : chosen) if (hasFertilizerAt(level, p, task)) return p;
                return null;
            }
            UUID owner2 = mob.getOwnerUUID().orElse(null);
            if (owner2 != null) {
                BlockPos best = null;
                double bestD = Double.MAX_VALUE;
                for (BlockPos p : TerritoryChestRegistry.get(level).chestsOf(level, owner2)) {
                    if (!hasFertilizerAt(level, p, task)) continue;
                    double d = mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
                    if (d < bestD) { bestD = d; best = p; }
                }
                return best;
            }
        }
        // Fallback — scan the containers around the mob
        BlockPos at = mob.m_20183_();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (int dx = -CHEST_R; dx <= CHEST_R; dx++)
            for (int dy = -3; dy <= 3; dy++)
                for (int dz = -CHEST_R; dz <= CHEST_R; dz++) {
                    BlockPos p = at.m_7918_(dx, dy, dz);
                    Container cont = Containers.loaded(level,p);
                    if (cont == null || !ChestFilters.isUsable(level, p)) continue;
                    boolean has = false;
                    for (int i = 0; i < cont.m_6643_(); i++)
                        if (isFertilizer(null, cont.m_8020_(i))) { has = true; break; }
                    if (!has) continue;
                    double d = mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
                    if (d < bestD) { bestD = d; best = p; }
                }
        return best;
    }
}
