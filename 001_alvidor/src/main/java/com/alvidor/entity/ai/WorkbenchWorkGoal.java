package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.territory.ChestFilters;
import com.alvidor.territory.FixedStationRegistry;
import com.alvidor.territory.TerritoryChestRegistry;
import com.alvidor.util.Containers;
import com.alvidor.util.LoadedChunks;
import com.alvidor.work.StationClaims;
import com.alvidor.work.WorkDispatch;
import com.alvidor.work.WorkItems;
import com.alvidor.work.WorkPlan;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Crafting loop for bench workers. A worker with a bench task walks to its bench, fetches any
 * missing ingredients from chests, crafts the task's recipe (up to a few times per trip), then
 * deposits the finished stock into a chest.
 */
public class WorkbenchWorkGoal extends Goal {

    private static final int SCAN_R = 24;
    private static final int CHEST_R = 16;
    /**
     * 2.5 squared is 6.25, so a target is in reach within 2.5 blocks of its block centre;
     * distances are measured to that centre.
     */
    private static final double REACH_SQ = 2.5 * 2.5;
    private static final int SCAN_INTERVAL = 100; // ticks between task scans while idle
    /**
     * chainCount is pre-incremented and compared with <, so a trip crafts at most 3 times. After
     * the third craft, 3 < 3 fails and the worker goes to deposit.
     */
    private static final int MAX_CHAIN = 3; // crafts per trip before depositing

    private final KenshiMobBase mob;

    private BlockPos benchPos;
    /** Chest an ingredient is being pulled from; null when not fetching. */
    private BlockPos chestPos;
    private CraftingRecipe activeRecipe;
    private boolean fetchingIngredient;

    /** Which chest to dump into; null when not depositing. */
    private BlockPos depositPos;

    private final ChestVisit chestVisit = new ChestVisit();
    private int scanCd = 0;
    private int repath = 0;
    private int chainCount = 0;
    @Nullable private WorkPlan.WorkTask task;
    @Nullable private CraftingRecipe lastRecipe; // last recipe crafted — picks what to deposit when nothing else does
    private final Set<Item> produced = new HashSet<>(); // items crafted since the last finished deposit run
    private final Set<Item> depositSet = new HashSet<>(); // items the current deposit run is delivering

    /** True while any held stack is still one this run must deliver. */
    private boolean stillCarrying() {
        SimpleContainer inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++)
            if (depositSet.contains(inv.m_8020_(i).m_41720_())) return true;
        return false;
    }
    /** Chests already tried for the current deposit run. */
    private final Set<BlockPos> depositTried = new HashSet<>();
    /** Chests already visited this run — don't re-walk to emptied chests. */
    private final Set<BlockPos> visited = new HashSet<>();

    public WorkbenchWorkGoal(KenshiMobBase mob) {
        this.mob = mob;
        // The MOVE and LOOK flags keep other goals that use those controls from running alongside
        // this one.
        m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // No crafting while down, crawling, fighting, or busy with a warning or an arrest.
        if (!(mob.m_9236_() instanceof ServerLevel level) || mob.isDown() || mob.isCrawling() || mob.m_5448_() != null || mob.warnTargetId >= 0 || mob.arrestTargetId >= 0)
            return false;
        // Reached only after the busy tests, so time spent down, crawling or fighting does not
        // count toward the next scan. scanCd starts at 0, so the first eligible call scans at
        // once; after that, every 100th eligible call scans.
        if (--scanCd > 0) return false;
        scanCd = SCAN_INTERVAL;
        if (!WorkDispatch.isDriven(mob, level)) return false;
        task = WorkDispatch.taskFor(mob, level, StationKind.BENCH);
        if (task == null) return false;
        // Per-order state is reset here. produced and depositSet are kept, so items crafted on
        // earlier orders still count toward a later deposit.
        chainCount = 0;
        depositTried.clear();
        // A full pack with nothing to deposit, or nowhere to deposit it, cannot take the order.
        Set<Item> pending = toDeposit(level);
        // A full pack can take a bench order only if something in it can be deposited somewhere.
        // Otherwise the order is handed back with noWork.
        if (isInventoryFull(mob.getPersonalInventory()) &&
            (pending.isEmpty() || resolveDepositPos(mob, level, pending, task) == null)) {
            WorkDispatch.noWork(mob, level);
            return false;
        }
        if (findWork(level)) return true;
        WorkDispatch.noWork(mob, level);
        // No bench job, but the pack still holds items to deposit: run a deposit trip instead.
        Set<Item> held = toDeposit(level);
        if (!held.isEmpty()) {
            depositSet.clear();
            depositSet.addAll(held);
            depositPos = resolveDepositPos(mob, level, held, task);
            // This is a deposit-only run: benchPos stays null, and the goal starts only when a
            // chest is found.
            return depositPos != null;
        }
        return false;
    }

    @Override
    public boolean m_8045_() {
        if (benchPos == null && depositPos == null) return false;
        if (mob.isDown() || mob.m_5448_() != null) return false;
        // Stop as soon as the worker is no longer work-driven.
        return mob.m_9236_() instanceof ServerLevel level && WorkDispatch.isDriven(mob, level);
    }

    @Override
    public void m_8041_() {
        // Close any chest still open and release the bench claim.
        if (mob.m_9236_() instanceof ServerLevel l) chestVisit.close(l, depositPos != null ? depositPos : chestPos);
        // Released so another worker can claim the bench.
        if (benchPos != null) StationClaims.release(benchPos, mob.m_20148_());
        benchPos = null;
        chestPos = null;
        depositPos = null;
        activeRecipe = null;
        fetchingIngredient = false;
        mob.locomotion.hold();
    }

    @Override
    public void m_8037_() {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return;

        // Deposit goal: walk to the recorded chest, open it, dump inventory, close.
        if (depositPos != null) { tickDeposit(level); return; }

        if (benchPos == null || activeRecipe == null) return;

        // Fetch goal: walk to a chest holding ingredients, pull them into personal inventory, close.
        if (fetchingIngredient) { tickFetch(level); return; }

        double distSq = mob.m_20275_(benchPos.m_123341_() + 0.5, benchPos.m_123342_() + 0.5, benchPos.m_123343_() + 0.5);
        if (distSq > REACH_SQ) { walkTo(benchPos); return; }

        mob.locomotion.hold();
        mob.m_21563_().m_24946_(benchPos.m_123341_() + .5, benchPos.m_123342_() + .5, benchPos.m_123343_() + .5);

        // The bench is gone: give up this job.
        if (!(level.m_8055_(benchPos).m_60734_() == Blocks.f_50091_)) { endBenchPhase(level); return; }
        mob.setAttackVariant((byte)2);   // working pose — handling stock across the bench
        mob.m_6674_(InteractionHand.OFF_HAND);

        // Pull whatever the recipe still needs out of nearby containers first.
        SimpleContainer inv = mob.getPersonalInventory();
        if (!hasAll(inv, activeRecipe)) {
            BlockPos next = findIngredientChest(mob, level, activeRecipe, task, visited, inv);
            // visited stops this craft from walking back to a chest it already drew from. It is
            // cleared once the recipe is covered and again when the bench phase ends.
            if (next != null) { visited.add(next); chestPos = next; fetchingIngredient = true; return; }
            // endBenchPhase also reports the order done, even though nothing was crafted.
            endBenchPhase(level); return; // still missing something → get out of the way
        }
        visited.clear(); // materials acquired — fresh chest visits needed for any next craft
        consumeIngredients(inv, activeRecipe);
        // The copy means the transfer and the drop below never touch the stack the recipe itself
        // returns, which later crafts read again.
        ItemStack output = activeRecipe.m_8043_(level.m_9598_()).m_41777_();
        // The type is recorded before the transfer, so it counts as produced even if all of it
        // ends up dropped on the ground.
        produced.add(output.m_41720_());
        ItemTransfer.addStack(inv, output);
        // Whatever did not fit in the pack is dropped at the worker's feet.
        if (!output.m_41619_()) level.m_7967_(new ItemEntity(level, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), output));
        level.m_5594_(null, benchPos, SoundEvents.f_12634_, SoundSource.BLOCKS, 0.6f, 1.2f);
        lastRecipe = activeRecipe;
        // Cleared before findWork so the next job, possibly at another bench, starts fresh.
        StationClaims.release(benchPos, mob.m_20148_());
        benchPos = null; activeRecipe = null; // re-seek the next craft this tick

        // Keep crafting while materials last — still at the bench — then deposit.
        if (++chainCount < MAX_CHAIN && findWork(level)) return;
        // Trip complete: go deposit.
        endBenchPhase(level);
    }

    // ---- Goal: fetch crafting ingredients from a storage chest ------------------------------

    private void tickFetch(ServerLevel level) {
        if (chestPos == null || activeRecipe == null) { fetchingIngredient = false; return; }
        double distSq = mob.m_20275_(chestPos.m_123341_() + 0.5, chestPos.m_123342_() + 0.5, chestPos.m_123343_() + 0.5);
        if (distSq > REACH_SQ) { walkTo(chestPos); return; }

        mob.locomotion.hold();
        Container chest = Containers.loaded(level, chestPos);
        // With the chest gone, control returns to the bench step, which looks for another chest or
        // ends the phase.
        if (chest == null) { fetchingIngredient = false; return; }
        // Wait until the chest is actually open.
        if (!chestVisit.arrive(level, mob, chestPos)) return;

        SimpleContainer inv = mob.getPersonalInventory();
        // Take one item for each ingredient still missing.
        for (Ingredient ing : missing(inv, activeRecipe)) {
            // Each entry takes at most one item and then breaks. A stack shrunk here is still the
            // first match for the next duplicate entry, so repeated entries can all draw from one
            // slot.
            for (int i = 0; i < chest.m_6643_(); i++) {
                ItemStack s = chest.m_8020_(i);
                if (!s.m_41619_() && ing.test(s)) {
                    // The split leaves the chest stack one shorter. If the pack refuses the item,
                    // the grow below restores it, so a full pack takes nothing and the chest keeps
                    // its count.
                    ItemStack moved = s.m_41620_(1);
                    // A move the pack rejects goes back into the chest slot.
                    if (!ItemTransfer.addStack(inv, moved)) s.m_41769_(1);
                    break;
                }
            }
        }
        chest.m_6596_();
        chestVisit.close(level, chestPos);
        fetchingIngredient = false; // main tick re-checks hasAll next call
    }

    // ---- Recipe helpers ---------------------------------------------------------------------

    /** True when `inv` can supply every non-empty ingredient of `r` at once. */
    private static boolean hasAll(Container inv, CraftingRecipe r) {
        // Per-slot counts of items already promised, so one stack cannot cover more ingredients
        // than it holds. A slot of two sticks satisfies two stick ingredients, and a third fails.
        int[] used = new int[inv.m_6643_()];
        for (Ingredient ing : r.m_7527_()) {
            if (ing.m_43947_() || take(inv, used, ing)) continue;
            return false;
        }
        return true;
    }

    /** Marks one item satisfying `ing` as used; false if none remain. */
    private static boolean take(Container inv, int[] used, Ingredient ing) {
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_41619_() && used[i] < s.m_41613_() && ing.test(s)) { used[i]++; return true; }
        }
        return false;
    }

    /** Ingredients not yet satisfiable from `inv`. */
    private static List<Ingredient> missing(Container inv, CraftingRecipe r) {
        int[] used = new int[inv.m_6643_()];
        List<Ingredient> out = new ArrayList<>();
        // This uses the same greedy first-fit as hasAll and lists one entry per unmet ingredient.
        // A recipe needing three of one item, with one of it in the pack, lists two entries, and
        // tickFetch pulls one item for each.
        for (Ingredient ing : r.m_7527_()) {
            if (ing.m_43947_() || take(inv, used, ing)) continue;
            out.add(ing);
        }
        return out;
    }

    /** Removes one of each ingredient from `inv`. */
    private static void consumeIngredients(Container inv, CraftingRecipe r) {
        for (Ingredient ing : r.m_7527_()) {
            if (ing.m_43947_()) continue;
            for (int i = 0; i < inv.m_6643_(); i++) {
                ItemStack s = inv.m_8020_(i);
                // Precondition: hasAll was true. It shrinks the first matching slot in the same
                // order hasAll counted, so each ingredient costs one item. Called without that
                // check, it removes whatever matches and leaves the recipe only partly paid.
                if (!s.m_41619_() && ing.test(s)) { s.m_41774_(1); break; }
            }
        }
    }

    // ---- Seek bench -------------------------------------------------------------------------

    /**
     * A resolved crafting job: the bench, the recipe to run, the chest to fetch missing
     * ingredients from, and whether to fetch before crafting.
     */
    private record Located(BlockPos benchPos, CraftingRecipe recipe,
                           @Nullable BlockPos chestPos, boolean fetchingIngredient) {}

    /** The owner's work-dispatch task is the only bench/recipe source — no fallback to a random bench. */
    @Nullable
    private static Located locate(KenshiMobBase mob, ServerLevel level, @Nullable WorkPlan.WorkTask task) {
        if (task == null) return null;
        CraftingRecipe recipe = selectedRecipe(level, task.param("recipe"));
        // A task position is used as given, without the free-station check below. The claim in
        // findWork is what keeps a bench to one worker.
        if (task.pos() != null) return locateWithRecipe(mob, level, task.pos(), recipe, task);
        UUID owner = mob.getOwnerUUID().orElse(null);
        // Without a task position, the bench search needs an owner; an ownerless worker gets no
        // job.
        if (owner == null) return null;
        BlockPos best = null; double bestD = Double.MAX_VALUE;
        for (BlockPos p : FixedStationRegistry.get(level).stationsOf(level, owner)) {
            if (StationKind.resolve(level, p) != StationKind.BENCH) continue;
            if (!StationClaims.isFree(level, p, mob.m_20148_())) continue; // a station serves ONE worker
            double d = mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
            if (d < bestD) { bestD = d; best = p; }
        }
        return best == null ? null : locateWithRecipe(mob, level, best, recipe, task);
    }

    /**
     * The task's {@code recipe} param names the output item, not a recipe id; find a crafting
     * recipe that makes it.
     */
    @Nullable
    private static CraftingRecipe selectedRecipe(ServerLevel level, @Nullable String itemId) {
        if (itemId == null || itemId.isEmpty()) return null;
        // A malformed id yields null here, which is treated as no recipe.
        ResourceLocation rl = ResourceLocation.m_135820_(itemId);
        if (rl == null) return null;
        Item target = BuiltInRegistries.f_257033_.m_6612_(rl).orElse(null);
        if (target == null) return null;
        for (CraftingRecipe r : level.m_7465_().m_44013_(RecipeType.f_44107_)) {
            // Flagged recipes are skipped. The first remaining recipe whose output item matches
            // wins, whatever its output count and whatever other recipes make the same item.
            if (r.m_5598_()) continue;
            ItemStack out = r.m_8043_(level.m_9598_());
            if (!out.m_41619_() && out.m_41720_() == target) return r;
        }
        return null;
    }

    /**
     * The job at a given bench: craft right away when the pack holds every ingredient,
     * otherwise fetch from a chest that has some of them first.
     */
    @Nullable
    private static Located locateWithRecipe(KenshiMobBase mob, ServerLevel level, BlockPos bench,
                                            @Nullable CraftingRecipe recipe,
                                            @Nullable WorkPlan.WorkTask task) {
        if (recipe == null) return null;
        UUID owner = mob.getOwnerUUID().orElse(null);
        // A recipe is refused when AnimalFeedPriority reports any of its ingredient items as
        // needed for breeding.
        if (neededForBreeding(level, mob, owner, recipe)) return null;
        SimpleContainer inv = mob.getPersonalInventory();
        if (hasAll(inv, recipe))
            return new Located(bench, recipe, null, false);
        BlockPos chest = findIngredientChest(mob, level, recipe, task);
        return chest != null ? new Located(bench, recipe, chest, true) : null;
    }

    /** True if any item of the recipe's ingredients is needed for animal breeding. */
    private static boolean neededForBreeding(ServerLevel level, KenshiMobBase mob, @Nullable UUID owner, CraftingRecipe recipe) {
        // Every alternative item of every ingredient is checked, so one needed alternative blocks
        // the recipe even when another alternative would do.
        for (Ingredient ing : recipe.m_7527_())
            for (ItemStack s : ing.m_43908_())
                if (AnimalFeedPriority.neededForBreeding(level, mob.m_20183_(), owner,
                        s.m_41720_(), 24)) return true;
        return false;
    }

    /** Returns true if this worker now holds a job (bench claimed when there is a task). */
    private boolean findWork(ServerLevel level) {
        Located l = locate(mob, level, task);
        if (l == null) return false;
        // A claim is attempted only when there is a task; a failed claim means no job.
        if (task != null && !StationClaims.tryClaim(level, l.benchPos(), mob.m_20148_())) return false;
        benchPos = l.benchPos();
        activeRecipe = l.recipe();
        chestPos = l.chestPos();
        fetchingIngredient = l.fetchingIngredient();
        return true;
    }

    @Nullable
    private static BlockPos findNearestBench(KenshiMobBase mob, ServerLevel level) {
        int radius = SCAN_R;
        BlockPos best = null; double bestD = Double.MAX_VALUE;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int minX = mob.m_146903_() - radius, maxX = mob.m_146903_() + radius;
        int minY = mob.m_146904_() - 4, maxY = mob.m_146904_() + 4;
        int minZ = mob.m_146907_() - radius, maxZ = mob.m_146907_() + radius;
        for (int x = minX; x <= maxX; x++)
            for (int z = minZ; z <= maxZ; z++) {
                if (!LoadedChunks.chunk(level, x >> 4, z >> 4)) continue;
                for (int y = minY; y <= maxY; y++) {
                    m.m_122178_(x, y, z);
                    if (!(level.m_8055_(m).m_60734_() == Blocks.f_50091_)) continue;
                    double dx = mob.m_20275_(x + 0.5, y + 0.5, z + 0.5);
                    if (dx < bestD) { bestD = dx; best = m.m_7949_(); }
                }
            }
        return best;
    }

    /** Nearest container in reach whose stacks cover ANY ingredient `r` needs. */
    @Nullable
    private static BlockPos findIngredientChest(KenshiMobBase mob, ServerLevel level, CraftingRecipe r,
                                                @Nullable WorkPlan.WorkTask task) {
        return findIngredientChest(mob, level, r, task, java.util.Set.of(), null);
    }

    /**
     * Chest to fetch ingredients from: the task's chosen ingredient chests, else the nearest of
     * the owner's territory chests, else the nearest usable chest around the worker.
     */
    @Nullable
    private static BlockPos findIngredientChest(KenshiMobBase mob, ServerLevel level, CraftingRecipe r,
                                                @Nullable WorkPlan.WorkTask task,
                                                java.util.Set<BlockPos> skip,
                                                @Nullable Container inv) {
        // With no pack to compare against, every non-empty ingredient counts as wanted. With a
        // pack, only what it cannot yet cover counts.
        List<Ingredient> want = inv == null ? nonEmpty(r) : missing(inv, r);
        if (want.isEmpty()) return null;
        if (task != null) {
            // Chests chosen for the task's ingredients are the only place it may draw from.
            List<BlockPos> chosen = WorkItems.containers(task.input("ingredients"));
            if (!chosen.isEmpty()) {
                for (BlockPos p : chosen)
                    if (!skip.contains(p) && hasAnyOf(level, p, want)) return p;
                return null;
            }
            // With a task and a known owner, only territory chests are searched, and null is
            // returned if none qualifies. The area scan below runs only without a task or without
            // an owner.
            UUID owner = mob.getOwnerUUID().orElse(null);
            if (owner != null) {
                BlockPos bestChest = null; double bestChestDist = Double.MAX_VALUE;
                for (BlockPos p : TerritoryChestRegistry.get(level).chestsOf(level, owner)) {
                    if (skip.contains(p) || !hasAnyOf(level, p, want)) continue;
                    double d = mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
                    if (d < bestChestDist) { bestChestDist = d; bestChest = p; }
                }
                return bestChest;
            }
        }
        BlockPos at = mob.m_20183_();
        BlockPos best = null; double bestD = Double.MAX_VALUE;
        // The box is 33 × 7 × 33 around the worker, so each call checks 7,623 positions. A chest
        // qualifies on any ingredient still wanted.
        for (int dx = -CHEST_R; dx <= CHEST_R; dx++)
            for (int dy = -3; dy <= 3; dy++)
                for (int dz = -CHEST_R; dz <= CHEST_R; dz++) {
                    BlockPos p = at.m_7918_(dx, dy, dz);
                    Container chest = Containers.loaded(level, p);
                    if (skip.contains(p) || chest == null || !ChestFilters.isUsable(level, p)) continue;
                    boolean useful = false;
                    for (int i = 0; i < chest.m_6643_() && !useful; i++) {
                        ItemStack s = chest.m_8020_(i);
                        if (s.m_41619_()) continue;
                        for (Ingredient ing : want)
                            if (ing.test(s)) { useful = true; break; }
                    }
                    if (!useful) continue;
                    double d = mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
                    if (d < bestD) { bestD = d; best = p; }
                }
        return best;
    }

    /** True if the usable chest at `p` holds any item matching one of `want`. */
    private static boolean hasAnyOf(ServerLevel level, BlockPos p, List<Ingredient> want) {
        Container chest = Containers.loaded(level, p);
        if (chest == null) return false;
        if (!ChestFilters.isUsable(level, p)) return false;
        for (int i = 0; i < chest.m_6643_(); i++) {
            ItemStack s = chest.m_8020_(i);
            if (s.m_41619_()) continue;
            for (Ingredient ing : want) if (ing.test(s)) return true;
        }
        return false;
    }

    private static List<Ingredient> nonEmpty(CraftingRecipe r) {
        List<Ingredient> out = new ArrayList<>();
        for (Ingredient ing : r.m_7527_()) if (!ing.m_43947_()) out.add(ing);
        return out;
    }

    // ---- Helpers ----------------------------------------------------------------------------

    private void walkTo(BlockPos p) {
        // Move requests go out at most once every 20 calls. The countdown starts at 0, so the
        // first call requests at once. It is shared by every target, so a new destination can wait
        // up to 19 calls behind the old request.
        if (--repath <= 0) {
            repath = 20;
            mob.locomotion.request(new MoveIntent(new Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5), Urgency.WORK, 0.8).withSteering(false));
        }
    }

    /** Release the bench, clear transient state, and queue the deposit goal. */
    private void endBenchPhase(ServerLevel level) {
        if (benchPos != null) StationClaims.release(benchPos, mob.m_20148_());
        CraftingRecipe justCrafted = activeRecipe != null ? activeRecipe : lastRecipe;
        benchPos = null; activeRecipe = null; visited.clear();
        // The order is done.
        if (task != null) WorkDispatch.done(mob);
        Set<Item> carrying = toDeposit(level);
        // With nothing to deposit, benchPos and depositPos are both null, so the goal stops at its
        // next continue check. The same happens when no chest resolves below.
        if (carrying.isEmpty()) return;
        depositSet.clear(); depositSet.addAll(carrying);
        depositPos = resolveDepositPos(mob, level, carrying, task);
    }

    /** What the deposit run should dump. */
    private Set<Item> toDeposit(ServerLevel level) {
        SimpleContainer inv = mob.getPersonalInventory();
        Set<Item> out = new HashSet<>();
        // The task's product, when it names one.
        Item product = nodeProduct();
        if (product != null) {
            for (int i = 0; i < inv.m_6643_(); i++)
                if (inv.m_8020_(i).m_41720_() == product) { out.add(product); break; }
        }
        // Whatever this worker crafted is always deposited.
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_41619_() && produced.contains(s.m_41720_())) out.add(s.m_41720_());
        }
        // A full pack is emptied of everything but its keep items.
        if (isInventoryFull(inv))
            for (int i = 0; i < inv.m_6643_(); i++) {
                ItemStack s = inv.m_8020_(i);
                if (!s.m_41619_() && !WorkTidyGoal.isKeepItem(mob, s)) out.add(s.m_41720_());
            }
        // depositableItems is only the fallback when none of the three rules above matched.
        if (!out.isEmpty()) return out;
        CraftingRecipe r = activeRecipe != null ? activeRecipe : lastRecipe;
        return depositableItems(mob, r, level);
    }

    /** No empty slot anywhere — the pack is full, whatever mix it holds. */
    private static boolean isInventoryFull(SimpleContainer inv) {
        for (int i = 0; i < inv.m_6643_(); i++)
            if (inv.m_8020_(i).m_41619_()) return false;
        return true;
    }

    /** The item named by the task's recipe param; null when there is none. */
    @Nullable
    private Item nodeProduct() {
        if (task == null) return null;
        String id = task.param("recipe");
        if (id == null || id.isEmpty()) return null;
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        if (rl == null) return null;
        // Unlike selectedRecipe, this lookup returns the registry's default item for an unknown
        // id, and that item is mapped to null.
        Item item = BuiltInRegistries.f_257033_.m_7745_(rl);
        return item == Items.f_41852_ ? null : item;
    }

    /**
     * The product of `keep` if it is carried; without a recipe, everything carried except the
     * keep items.
     */
    private static Set<Item> depositableItems(KenshiMobBase mob, @Nullable CraftingRecipe keep, @Nullable ServerLevel level) {
        Set<Item> out = new HashSet<>();
        SimpleContainer inv = mob.getPersonalInventory();
        Item product = keep != null && level != null ? keep.m_8043_(level.m_9598_()).m_41720_() : null;
        if (product != null) {
            for (int i = 0; i < inv.m_6643_(); i++)
                if (inv.m_8020_(i).m_41720_() == product) { out.add(product); break; }
            // With a recipe, only its product counts. A pack without that product yields an empty
            // set, not the non-keep items.
            return out;
        }
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_41619_() && !WorkTidyGoal.isKeepItem(mob, s)) out.add(s.m_41720_());
        }
        return out;
    }

    /** True if `s` matches a non-empty ingredient of `r`. */
    private static boolean isIngredientOf(CraftingRecipe r, ItemStack s) {
        for (Ingredient ing : r.m_7527_())
            if (!ing.m_43947_() && ing.test(s)) return true;
        return false;
    }

    /** Where the deposit run goes: the task's output chests, else the nearest of the owner's territory chests. */
    @Nullable
    private BlockPos resolveDepositPos(KenshiMobBase mob, ServerLevel level, Set<Item> carrying,
                                        @Nullable WorkPlan.WorkTask task) {
        if (task != null) {
            List<BlockPos> chosen = WorkItems.containers(task.output());
            if (!chosen.isEmpty()) {
                for (BlockPos p : chosen)
                    if (!depositTried.contains(p) && canDepositAt(level, p, carrying, mob)) return p;
                // When the task names output chests, only they are used; null once all have been
                // tried or none has room.
                return null;
            }
            UUID owner = mob.getOwnerUUID().orElse(null);
            if (owner == null) return null;
            BlockPos bestChest = null; double bestChestDist = Double.MAX_VALUE;
            for (BlockPos p : TerritoryChestRegistry.get(level).chestsOf(level, owner)) {
                if (!canDepositAt(level, p, carrying, mob)) continue;
                double d = mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
                if (d < bestChestDist) { bestChestDist = d; bestChest = p; }
            }
            return bestChest;
        }
        // Without a task, no chest is chosen, so no deposit run starts.
        return null;
    }

    /**
     * A chest is worth visiting only if it has room for one of the carried types: an empty slot,
     * OR an allowed {@code carrying} stack matching a chest stack that still has free space.
     */
    private static boolean canDepositAt(ServerLevel level, BlockPos p, Set<Item> carrying, KenshiMobBase mob) {
        Container chest = Containers.loaded(level, p);
        if (chest == null) return false;
        if (!ChestFilters.isUsable(level, p)) return false;
        boolean hasEmpty = false;
        // The loop stops at the first empty slot.
        for (int i = 0; i < chest.m_6643_() && !hasEmpty; i++) hasEmpty = chest.m_8020_(i).m_41619_();
        SimpleContainer inv = mob.getPersonalInventory();
        for (int k = 0; k < inv.m_6643_(); k++) {
            ItemStack s = inv.m_8020_(k);
            if (s.m_41619_() || !carrying.contains(s.m_41720_())) continue;
            if (!ChestFilters.isAllowed(level, p, s)) continue;
            // An empty slot accepts any allowed carried stack, so the slot scan below matters only
            // for chests without one.
            if (hasEmpty) return true;
            // Unstackable items fit only into an empty slot.
            if (s.m_41741_() > 1) {
                for (int j = 0; j < chest.m_6643_(); j++) {
                    ItemStack existing = chest.m_8020_(j);
                    if (!existing.m_41619_() && ItemStack.m_150942_(existing, s)
                            && existing.m_41613_() < existing.m_41741_()) return true;
                }
            }
        }
        return false;
    }

    private void tickDeposit(ServerLevel level) {
        if (depositPos == null) return;
        double distSq = mob.m_20275_(depositPos.m_123341_() + 0.5, depositPos.m_123342_() + 0.5, depositPos.m_123343_() + 0.5);
        if (distSq > REACH_SQ) { walkTo(depositPos); return; }

        mob.locomotion.hold();
        Container chest = Containers.loaded(level, depositPos);
        // With the chest gone, the run is dropped without trying another chest.
        if (chest == null) { depositPos = null; return; }
        // Wait until the chest is actually open.
        if (!chestVisit.arrive(level, mob, depositPos)) return;

        SimpleContainer inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            // Only listed types that the chest's filter allows are moved. Any part that does not
            // fit stays in the pack and keeps stillCarrying true.
            if (!s.m_41619_() && depositSet.contains(s.m_41720_())
                    && ChestFilters.isAllowed(level, depositPos, s)) ItemTransfer.addStack(chest, s);
        }
        // Marks the chest changed so the inserted items are saved.
        chest.m_6596_();
        chestVisit.close(level, depositPos);
        BlockPos filled = depositPos; depositPos = null;
        // Anything this run must still deliver retries against the next chest.
        if (stillCarrying()) {
            depositTried.add(filled);
            BlockPos next = resolveDepositPos(mob, level, depositSet, task);
            // The territory branch of resolveDepositPos does not consult depositTried, so this
            // check stops a run from returning to a chest it has just filled.
            if (next != null && !depositTried.contains(next)) { depositPos = next; return; }
        }
        // Reached when everything was delivered or no further chest qualifies. produced is cleared
        // either way, so crafted items still in the pack stop counting as produced.
        depositTried.clear();
        produced.clear();
    }
}
