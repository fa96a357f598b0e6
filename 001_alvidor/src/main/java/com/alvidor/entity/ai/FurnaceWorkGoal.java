package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.util.Containers;
import com.alvidor.util.LoadedChunks;

import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;

/** Works FURNACE stations for the dispatcher's task: walks to the furnace, moves
 *  finished output into the personal inventory, feeds ore + fuel from carried stock
 *  or fetches them from a supply chest, and deposits finished products into a chest.
 *  Without a task the goal does not start. */
public class FurnaceWorkGoal extends Goal {

    private static final int SCAN_R = 24;
    private static final int CHEST_R = 16;
    /**
     * Compared against squared distances, so there is no sqrt. 2.5 blocks gives 6.25.
     */
    private static final double REACH_SQ = 2.5 * 2.5;
    private static final int SCAN_INTERVAL = 80;
    /** How much ore/fuel a miner takes per chest slot (a full stack). */
    private static final int FEED_STACK = 64;
    /** Max feed/extract chain steps before the miner ends its turn so the
     *  dispatcher can pick its next task. */
    private static final int MAX_CHAIN = 3;

    /** Raw foods that count as smelting inputs alongside ores and raw materials. */
    private static final java.util.Set<net.minecraft.world.item.Item> RAW_FOOD = java.util.Set.of(
            Items.f_42579_, Items.f_42485_, Items.f_42581_, Items.f_42658_, Items.f_42697_,
            Items.f_42526_, Items.f_42527_, Items.f_42620_);

    private static boolean isSmeltInput(ItemStack s) {
        return s.m_204117_(Tags.Items.ORES) || s.m_204117_(Tags.Items.RAW_MATERIALS)
                || s.m_150930_(Items.f_42792_) || RAW_FOOD.contains(s.m_41720_());
    }

    /** True if some smelting recipe turns a smelt input into this item. */
    private static boolean isSmeltOutput(net.minecraft.server.level.ServerLevel sl, ItemStack s) {
        if (s.m_41619_()) return false;
        // Scans every smelting recipe on each call. It matches the result by item only, and one
        // ingredient alternative that is a smelt input is enough.
        for (net.minecraft.world.item.crafting.SmeltingRecipe r : sl.m_7465_()
                .m_44013_(net.minecraft.world.item.crafting.RecipeType.f_44108_)) {
            if (r.m_8043_(sl.m_9598_()).m_41720_() != s.m_41720_()) continue;
            for (net.minecraft.world.item.crafting.Ingredient ing : r.m_7527_())
                for (ItemStack in : ing.m_43908_())
                    if (isSmeltInput(in)) return true;
        }
        return false;
    }

    /** Default fuels, used when the task does not name its own. */
    private static final java.util.Set<net.minecraft.world.item.Item> FUEL_ITEMS = java.util.Set.of(
            Items.f_42413_, Items.f_42414_, Items.f_42200_);

    private final KenshiMobBase mob;
    /** Furnace being worked, kept across the fetch trip. */
    private BlockPos furnacePos;
    /** Current fetch destination chest. */
    private BlockPos chestPos;
    /** True while walking to chestPos; false while walking to furnacePos. */
    private boolean fetchingSupplies;
    /** Chest the carried products are being deposited into. */
    private BlockPos depositPos;
    /** Opens, waits for and closes the chest lid on chest trips. */
    private final ChestVisit chestVisit = new ChestVisit();
    /**
     * Pre-decremented only after the early checks pass. Starting at 0 scans on the first call,
     * then once per SCAN_INTERVAL calls, whether or not the scan finds work.
     */
    private int scanCd = 0;
    /**
     * Shared by every walkTo target. At 0 the first call requests a move at once.
     */
    private int repath = 0;
    /** Feed/extract chain steps since the task was picked — capped by {@link #MAX_CHAIN}. */
    private int chainCount = 0;
    /** Structured work task (non-null when dispatcher named us). */
    @Nullable private com.alvidor.work.WorkPlan.WorkTask task;
    /** Output item(s) this furnace produces (learned as we extract). Lets the
     *  drop-off step know what counts as product. */
    private final java.util.Set<net.minecraft.world.item.Item> produced = new java.util.HashSet<>();

    public FurnaceWorkGoal(KenshiMobBase mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
        if (mob.isDown() || mob.isCrawling() || mob.m_5448_() != null) return false;
        // A value of zero or above means a warn or arrest is in progress, and work yields to it.
        if (mob.warnTargetId >= 0 || mob.arrestTargetId >= 0) return false;
        if (--scanCd > 0) return false;
        scanCd = SCAN_INTERVAL;
        // Only while the dispatcher drives this mob.
        if (!com.alvidor.work.WorkDispatch.isDriven(mob, sl)) return false;
        // Must be set before findWork, because locate and needsAttention read the task.
        task = com.alvidor.work.WorkDispatch.taskFor(mob, sl, StationKind.FURNACE);
        if (task == null) return false;   // dispatcher: nothing for this station
        chainCount = 0;
        if (findWork(sl)) return true;
        // No furnace needs attention: report that, then deposit any carried products.
        com.alvidor.work.WorkDispatch.noWork(mob, sl);
        // A deposit-only start leaves furnacePos null. The tick then goes straight to the deposit
        // branch.
        if (hasDepositableOutput(sl, mob)) {
            depositPos = resolveDepositPos(mob, sl, task);
            return depositPos != null;   // false if there is nowhere to put it
        }
        return false;
    }

    @Override public boolean m_8045_() {
        // All phases (feed/fetch/deposit), as long as the mob is still driven.
        if (furnacePos == null && depositPos == null || mob.isDown() || mob.m_5448_() != null) return false;
        if (mob.m_9236_() instanceof ServerLevel sl)
            return com.alvidor.work.WorkDispatch.isDriven(mob, sl);
        return false;
    }

    @Override
    public void m_8041_() {
        if (mob.m_9236_() instanceof ServerLevel sl)   // close the lid if a chest trip was cut short
            chestVisit.close(sl, depositPos != null ? depositPos : chestPos);
        // endFurnacePhase releases and nulls furnacePos itself, so a claim is released once.
        if (furnacePos != null) com.alvidor.work.StationClaims.release(furnacePos, mob.m_20148_());
        furnacePos = null; chestPos = null; depositPos = null; fetchingSupplies = false;
        mob.locomotion.hold();
    }

    @Override
    public void m_8037_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return;
        // Order matters. A deposit runs with furnacePos null, and fetching keeps furnacePos set so
        // the mob returns to the same furnace.
        if (depositPos != null) { tickDeposit(sl); return; }
        if (furnacePos == null) return;
        if (fetchingSupplies) { tickFetch(sl); return; }

        double distSq = mob.m_20275_(furnacePos.m_123341_() + 0.5, furnacePos.m_123342_() + 0.5, furnacePos.m_123343_() + 0.5);
        if (distSq > REACH_SQ) { walkTo(furnacePos); return; }

        mob.locomotion.hold();
        mob.m_21563_().m_24946_(furnacePos.m_123341_() + 0.5, furnacePos.m_123342_() + 0.5, furnacePos.m_123343_() + 0.5);
        // The block entity is looked up only where LoadedChunks.block accepts the position. Any
        // other block ends the pass.
        if (LoadedChunks.block(sl, furnacePos) && sl.m_7702_(furnacePos) instanceof AbstractFurnaceBlockEntity fbe) {
            // Swing the off hand while working the furnace.
            mob.setAttackVariant((byte) 2);
            mob.m_6674_(InteractionHand.OFF_HAND);
            // 1) Move finished output (slot 2) into the personal inventory, unless
            //    the task hands the output off.
            ItemStack out = fbe.m_8020_(2);
            // With handOff the output stays in the furnace, and needsAttention ignores it too.
            if (!out.m_41619_() && (task == null || !task.handOff())) {
                // taken assumes addStack shrinks toTake by what it stored. Example: 10 output with
                // room for 6 leaves 4, so taken is 6 and the slot drops by 6.
                ItemStack toTake = out.m_41777_();
                ItemTransfer.addStack(mob.getPersonalInventory(), toTake);
                int taken = out.m_41613_() - toTake.m_41613_();
                if (taken > 0) produced.add(out.m_41720_());   // learn our product for the deposit step
                if (taken > 0) { fbe.m_7407_(2, taken); fbe.m_6596_();
                    sl.m_5594_(null, furnacePos, net.minecraft.sounds.SoundEvents.f_12019_, net.minecraft.sounds.SoundSource.BLOCKS, 0.6f, 1.2f); }
                // Every step counts toward MAX_CHAIN, even one that took nothing because the
                // inventory was full. After 3 steps the turn ends even if work remains.
                if (++chainCount >= MAX_CHAIN || !findWork(sl)) endFurnacePhase(sl);
                return;
            }
            // 2) Top up ore + fuel from carried stock; if short, fetch more from a chest.
            if (feedFromInventory(sl, fbe)) {
                if (++chainCount >= MAX_CHAIN || !findWork(sl)) endFurnacePhase(sl);
                return;
            }
            // If both slots are empty, ore decides the chest. The scoop still takes fuel too.
            boolean needOre = fbe.m_8020_(0).m_41619_();
            BlockPos chest = findSupplyChest(mob, sl, needOre, task);
            // No chest holds what is needed, so the pass ends instead of idling at the furnace.
            if (chest == null) { endFurnacePhase(sl); return; }   // nothing to fetch
            chestPos = chest; fetchingSupplies = true;
            return;
        }
        endFurnacePhase(sl);    // no loaded furnace at the position
    }

    /** Supply-chest phase: walk to the chest, move up to a stack from each slot of
     *  wanted ore or fuel into the personal inventory, then head back to the furnace. */
    private void tickFetch(ServerLevel sl) {
        if (chestPos == null) { fetchingSupplies = false; return; }
        double distSq = mob.m_20275_(chestPos.m_123341_() + 0.5, chestPos.m_123342_() + 0.5, chestPos.m_123343_() + 0.5);
        if (distSq > REACH_SQ) { walkTo(chestPos); return; }

        mob.locomotion.hold();
        Container cont = Containers.loaded(sl, chestPos);
        // The mob returns to the furnace empty-handed. The next furnace tick looks for a chest
        // again.
        if (cont == null) { fetchingSupplies = false; return; }   // chest gone

        // Open + dwell; scoop only once the lid is open.
        if (!chestVisit.arrive(sl, mob, chestPos)) return;

        SimpleContainer inv = mob.getPersonalInventory();
        // Narrow the task's ore and fuel choices by priority against this chest's contents.
        com.alvidor.work.WorkPlan.WorkTask narrowed = task == null ? null
                : task.withInput("input", com.alvidor.work.WorkItems.narrowByPriority(task.input("input"), cont))
                      .withInput("fuel", com.alvidor.work.WorkItems.narrowByPriority(task.input("fuel"), cont));
        for (int i = 0; i < cont.m_6643_(); i++) {
            ItemStack s = cont.m_8020_(i);
            if (s.m_41619_()) continue;
            boolean wantOre = wantsAsOre(narrowed, s);
            boolean wantFuel = wantsAsFuel(narrowed, s);
            if (!wantOre && !wantFuel) continue;
            // Up to a full stack from every matching slot, so one visit can take several stacks.
            int take = Math.min(FEED_STACK, s.m_41613_());
            ItemStack moved = s.m_41620_(take);
            // The split has already shrunk the chest stack. Whatever count remains in moved goes
            // back into the same slot.
            if (!ItemTransfer.addStack(inv, moved)) {
                int overflow = moved.m_41613_();
                s.m_41769_(overflow);   // put back what didn't fit
            }
        }
        cont.m_6596_();
        chestVisit.close(sl, chestPos);
        // Always returns to the furnace, whether or not anything was taken.
        fetchingSupplies = false;
    }

    /** Move ore + fuel from inventory into the furnace slots. Returns true if
     *  at least one input slot was filled. Fuel quantity scales to ore quantity
     *  so the furnace doesn't waste a stack of coal on 1 iron ore. */
    private boolean feedFromInventory(ServerLevel sl, AbstractFurnaceBlockEntity fbe) {
        SimpleContainer inv = mob.getPersonalInventory();
        boolean fed = false;
        if (fbe.m_8020_(0).m_41619_()) {
            for (int i = 0; i < inv.m_6643_(); i++) {
                ItemStack s = inv.m_8020_(i);
                if (s.m_41619_() || !wantsAsOre(task, s)) continue;
                // Moves the whole inventory stack into the empty ore slot. A partly filled ore
                // slot is never topped up.
                fbe.m_6836_(0, inv.m_8016_(i));
                fed = true;
                break;
            }
        }
        // Fuel sized to ore count, SMELTS_PER_FUEL ore per fuel item, and only
        // into an empty fuel slot.
        int toSmelt = fbe.m_8020_(0).m_41613_();
        if (fbe.m_8020_(1).m_41619_() && toSmelt > 0) {
            // Example: 20 ore / 8 gives ceil(2.5) = 3 fuel, 1 ore gives 1, and 64 ore gives 8.
            // Fuel is only added to an empty fuel slot.
            int needFuel = Math.max(1, (int) Math.ceil(toSmelt / (double) SMELTS_PER_FUEL));
            for (int i = 0; i < inv.m_6643_(); i++) {
                ItemStack s = inv.m_8020_(i);
                if (s.m_41619_() || !wantsAsFuel(task, s)) continue;
                fbe.m_6836_(1, s.m_41620_(Math.min(needFuel, s.m_41613_())));
                // Clears a slot the split emptied.
                if (s.m_41619_()) inv.m_6836_(i, ItemStack.f_41583_);
                fed = true;
                break;
            }
        }
        if (fed) {
            fbe.m_6596_();
            sl.m_5594_(null, furnacePos, net.minecraft.sounds.SoundEvents.f_11907_,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.6f, 1.0f);
        }
        return fed;
    }

    /** Resolve the furnace to work this pass: the task's fixed position if it needs
     *  attention, otherwise the nearest free furnace station of the owner that needs
     *  attention. Null without a task. */
    @Nullable
    private static BlockPos locate(KenshiMobBase mob, ServerLevel sl, @Nullable com.alvidor.work.WorkPlan.WorkTask task) {
        if (task != null) {
            // A fixed position is returned without a free-claim check. findWork's tryClaim
            // decides.
            if (task.pos() != null)
                return needsAttention(mob, sl, task.pos(), task) ? task.pos() : null;
            // No fixed position: pick the nearest owned furnace that needs attention.
            java.util.UUID owner = mob.getOwnerUUID().orElse(null);
            if (owner == null) return null;
            BlockPos best = null;
            double bestD = Double.MAX_VALUE;
            for (BlockPos p : com.alvidor.territory.FixedStationRegistry.get(sl).stationsOf(sl, owner)) {
                if (StationKind.resolve(sl, p)
                        != StationKind.FURNACE) continue;
                // Skips furnaces claimed by other mobs. Ties in distance keep the first one found.
                if (!com.alvidor.work.StationClaims.isFree(sl, p, mob.m_20148_())) continue;
                if (!needsAttention(mob, sl, p, task)) continue;
                double d = mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
                if (d < bestD) { bestD = d; best = p; }
            }
            return best;
        }
        return null;
    }

    /** A furnace needs attention if it has output to take (unless the task hands it
     *  off), or an empty ore or fuel slot that the mob can fill. */
    private static boolean needsAttention(KenshiMobBase mob, ServerLevel sl, BlockPos pos,
                                          @Nullable com.alvidor.work.WorkPlan.WorkTask task) {
        if (!(LoadedChunks.block(sl, pos) && sl.m_7702_(pos) instanceof AbstractFurnaceBlockEntity fbe))
            return false;
        boolean handOff = task != null && task.handOff();
        // Output to take outranks feeding, so a furnace with output always counts.
        if (!handOff && !fbe.m_8020_(2).m_41619_()) return true;
        boolean needOre = fbe.m_8020_(0).m_41619_();
        // Ore and fuel both loaded: nothing to do.
        if (!needOre && !fbe.m_8020_(1).m_41619_()) return false;
        // May run findSupplyChest for every candidate furnace, including the block scan.
        return canFeed(mob, sl, needOre, task);
    }

    /** Whether s is wanted as ore. A choice with explicit items accepts only those;
     *  otherwise any smelt input the choice accepts. Without a task, any smelt input. */
    private static boolean wantsAsOre(@Nullable com.alvidor.work.WorkPlan.WorkTask task, ItemStack s) {
        if (task == null) return isSmeltInput(s);
        com.alvidor.work.WorkPlan.ItemChoice c = task.input("input");
        if (com.alvidor.work.WorkItems.hasExplicitItems(c))
            return com.alvidor.work.WorkItems.accepts(c, s, x -> false);   // explicit items only
        return com.alvidor.work.WorkItems.accepts(c, s, FurnaceWorkGoal::isSmeltInput);   // plus smelt inputs
    }

    private static boolean wantsAsFuel(@Nullable com.alvidor.work.WorkPlan.WorkTask task, ItemStack s) {
        if (task == null) return FUEL_ITEMS.contains(s.m_41720_());
        com.alvidor.work.WorkPlan.ItemChoice c = task.input("fuel");
        if (com.alvidor.work.WorkItems.hasExplicitItems(c))
            return com.alvidor.work.WorkItems.accepts(c, s, x -> false);   // explicit items only
        return com.alvidor.work.WorkItems.accepts(c, s, x -> FUEL_ITEMS.contains(x.m_41720_()));  // plus default fuels
    }

    /** True if the mob can fill a missing ore/fuel slot right now — it holds a
     *  wanted item, or a supply chest has one. */
    private static boolean canFeed(KenshiMobBase mob, ServerLevel sl, boolean needOre, @Nullable com.alvidor.work.WorkPlan.WorkTask task) {
        SimpleContainer inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            // When both slots are empty, only ore is checked, matching the ore-first choice in the
            // tick.
            if (needOre ? wantsAsOre(task, s) : wantsAsFuel(task, s)) return true;
        }
        return findSupplyChest(mob, sl, needOre, task) != null;
    }

    /** Pick + lock the next furnace to work; sets {@link #furnacePos} /
     *  {@link #fetchingSupplies}. Returns true if a furnace was claimed. */
    private boolean findWork(ServerLevel sl) {
        BlockPos best = locate(mob, sl, task);
        if (best == null) return false;
        // Claim the furnace so other workers skip it.
        if (task != null && !com.alvidor.work.StationClaims.tryClaim(sl, best, mob.m_20148_())) return false;
        // Release the previous furnace when moving on to a different one.
        if (furnacePos != null && !furnacePos.equals(best))
            com.alvidor.work.StationClaims.release(furnacePos, mob.m_20148_());
        furnacePos = best;
        // Start at the furnace, not at a chest.
        fetchingSupplies = false;
        chestPos = null;   // picked on demand by findSupplyChest
        return true;
    }

    /** A chest holding wanted ore or fuel: the task's chosen containers (only those,
     *  if any are set), else the nearest owned territory chest; without a task or
     *  owner, the nearest one within {@link #CHEST_R}. */
    @Nullable
    private static BlockPos findSupplyChest(KenshiMobBase mob, ServerLevel sl, boolean needOre, @Nullable com.alvidor.work.WorkPlan.WorkTask task) {
        if (task != null) {
            List<BlockPos> chosen = com.alvidor.work.WorkItems
                    .containers(task.input(needOre ? "input" : "fuel"));
            // An explicit list is searched in list order, not by distance. With no match it
            // returns null and does not fall back.
            if (!chosen.isEmpty()) {
                for (BlockPos p : chosen)
                    if (hasSupply(sl, p, needOre, task)) return p;
                return null;
            }
            java.util.UUID owner = mob.getOwnerUUID().orElse(null);
            // A task without an owner falls through to the block scan below.
            if (owner != null) {
                BlockPos best = null; double bestD = Double.MAX_VALUE;
                for (BlockPos p : com.alvidor.territory.TerritoryChestRegistry.get(sl).chestsOf(sl, owner)) {
                    if (!hasSupply(sl, p, needOre, task)) continue;
                    double d = mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
                    if (d < bestD) { bestD = d; best = p; }
                }
                return best;
            }
        }
        BlockPos at = mob.m_20183_();
        BlockPos best = null; double bestD = Double.MAX_VALUE;
        // Scans 33 × 7 × 33 = 7623 positions around the mob, each through hasSupply.
        for (int dx = -CHEST_R; dx <= CHEST_R; dx++)
            for (int dy = -3; dy <= 3; dy++)
                for (int dz = -CHEST_R; dz <= CHEST_R; dz++) {
                    BlockPos p = at.m_7918_(dx, dy, dz);
                    // The task is passed as null here, so the scan uses the default ore and fuel
                    // rules, not the task's choices.
                    if (!hasSupply(sl, p, needOre, null)) continue;
                    double d = mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
                    if (d < bestD) { bestD = d; best = p; }
                }
        return best;
    }

    /** A loaded, usable container holding wanted ore or fuel. */
    private static boolean hasSupply(ServerLevel sl, BlockPos p, boolean needOre,
                                     @Nullable com.alvidor.work.WorkPlan.WorkTask task) {
        Container cont = Containers.loaded(sl, p);
        if (cont == null) return false;
        if (!com.alvidor.territory.ChestFilters.isUsable(sl, p)) return false;
        for (int i = 0; i < cont.m_6643_(); i++) {
            ItemStack s = cont.m_8020_(i);
            if (!s.m_41619_() && (needOre ? wantsAsOre(task, s) : wantsAsFuel(task, s))) return true;
        }
        return false;
    }

    private void walkTo(BlockPos p) {
        if (--repath <= 0) {
            repath = 20;
            // The target y is the block's base, while reach is measured to its centre.
            mob.locomotion.request(new com.alvidor.entity.ai.locomotion.MoveIntent(
                new Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5),
                com.alvidor.entity.ai.locomotion.Urgency.WORK, 0.8).withSteering(false));
        }
    }

    /** Finish the furnace pass: release the furnace, report the task done and, if
     *  carrying products, head for a deposit chest. */
    private void endFurnacePhase(ServerLevel sl) {
        // Release the claim so another mob can take the furnace.
        if (furnacePos != null) com.alvidor.work.StationClaims.release(furnacePos, mob.m_20148_());
        furnacePos = null;
        // Done is reported before the deposit trip. The goal keeps running for the deposit as long
        // as the mob is still driven.
        if (task != null) com.alvidor.work.WorkDispatch.done(mob);
        if (!hasDepositableOutput(sl, mob)) return;     // nothing to take home
        // A null result leaves both positions null, so the continue check ends the goal.
        depositPos = resolveDepositPos(mob, sl, task);
    }

    /** Whether the personal inventory holds any product of this furnace. */
    private boolean hasDepositableOutput(ServerLevel sl, KenshiMobBase mob) {
        SimpleContainer inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) if (isProduct(sl, inv.m_8020_(i))) return true;
        return false;
    }

    /** Deposit-able product: with a task and a learned set, the items taken from the
     *  furnace; otherwise any smelting output of a smelt input. */
    private boolean isProduct(ServerLevel sl, ItemStack s) {
        if (s.m_41619_()) return false;
        // The learned set applies only with a task. It accumulates across furnace passes until a
        // deposit completes.
        if (task != null && !produced.isEmpty()) return produced.contains(s.m_41720_());  // the station's own outputs
        return isSmeltOutput(sl, s);   // no learned set: cooked furnace product
    }

    /** The task's chosen output container (only those, if any are set), else the
     *  nearest owned territory chest with room, or null. */
    @Nullable
    private BlockPos resolveDepositPos(KenshiMobBase mob, ServerLevel sl,
                                       @Nullable com.alvidor.work.WorkPlan.WorkTask task) {
        if (task != null) {
            List<BlockPos> chosen = com.alvidor.work.WorkItems.containers(task.output());
            if (!chosen.isEmpty()) {   // an explicit pick wins — never strays past it
                for (BlockPos p : chosen) if (canDepositAt(sl, p)) return p;
                return null;
            }
            java.util.UUID owner = mob.getOwnerUUID().orElse(null);
            if (owner == null) return null;
            BlockPos best = null; double bestD = Double.MAX_VALUE;
            for (BlockPos p : com.alvidor.territory.TerritoryChestRegistry.get(sl).chestsOf(sl, owner)) {
                if (!canDepositAt(sl, p)) continue;
                double d = mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
                if (d < bestD) { bestD = d; best = p; }
            }
            return best;
        }
        return null;
    }

    /** A loaded storage with a free slot or a matching stack with room. */
    private boolean canDepositAt(ServerLevel sl, BlockPos p) {
        Container cont = Containers.loaded(sl, p);
        if (cont == null) return false;
        // Per-item filters are checked at deposit time, not here.
        if (!com.alvidor.territory.ChestFilters.isUsable(sl, p)) return false;
        for (int i = 0; i < cont.m_6643_(); i++) {
            ItemStack s = cont.m_8020_(i);
            if (s.m_41619_()) return true;
            if (isProduct(sl, s) && s.m_41613_() < s.m_41741_()) return true;
        }
        return false;
    }

    /** Deposit phase: walk to the chest and move carried products that the chest's
     *  filter allows into it. */
    private void tickDeposit(ServerLevel sl) {
        if (depositPos == null) return;
        double distSq = mob.m_20275_(depositPos.m_123341_() + 0.5, depositPos.m_123342_() + 0.5, depositPos.m_123343_() + 0.5);
        if (distSq > REACH_SQ) { walkTo(depositPos); return; }
        mob.locomotion.hold();

        Container cont = Containers.loaded(sl, depositPos);
        if (cont == null) { depositPos = null; return; }   // chest gone
        // Open + dwell; deposit only once the lid is open.
        if (!chestVisit.arrive(sl, mob, depositPos)) return;
        SimpleContainer inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (isProduct(sl, s) && com.alvidor.territory.ChestFilters.isAllowed(sl, depositPos, s))
                ItemTransfer.addStack(cont, s);
        }
        cont.m_6596_();
        chestVisit.close(sl, depositPos);
        depositPos = null;
        // Cleared even if some product was left carried. Later checks then fall back to the recipe
        // scan until something is taken again.
        produced.clear();   // fresh product set for the station's next wave
    }

    /** Ore items smelted per fuel item when sizing the fuel. */
    private static final int SMELTS_PER_FUEL = 8;
}
