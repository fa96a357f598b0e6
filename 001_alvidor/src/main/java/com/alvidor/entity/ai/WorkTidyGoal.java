package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.item.KatItem;
import com.alvidor.item.KenshiWeaponItem;
import com.alvidor.item.MedicalKitItem;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.phys.Vec3;

/**
 * The {@code TIDY} station's physical act: a dispatch-driven worker carries its
 * junk to a chest that accepts it and stows it there, one stack per tick.
 *
 * <p>A driven worker with nothing to tidy reports no work and idles. It never
 * runs while down or in combat.
 */
public class WorkTidyGoal extends Goal {

    private static final int SCAN_INTERVAL = 100;  // rescan pocket / drive every 100 ticks
    private static final int CHEST_R = 24;
    private static final double REACH_SQ = 2.5 * 2.5;   // 2.5-block reach to the chest

    private final KenshiMobBase mob;
    private BlockPos chestPos;
    private final ChestVisit chestVisit = new ChestVisit();
    private int scanCd = 0;
    /**
     * Counts down in walkTo. At zero a fresh move request goes out, so the path is renewed at most
     * once every 20 calls.
     */
    private int repath = 0;

    /**
     * The dispatched {@link WorkPlan.WorkTask}, cached at {@code m_8036_} so the chest
     * search prefers the containers of its {@code output()}. When null, or when the
     * task names no containers, the search falls back to any territory chest.
     */
    @Nullable
    private WorkPlan.WorkTask task;

    public WorkTidyGoal(KenshiMobBase mob) {
        this.mob = mob;
        // Holding MOVE and LOOK keeps other goals that need those flags from running while the
        // worker carries junk.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
        // Down or fighting — never start carrying junk.
        if (mob.isDown() || mob.m_5448_() != null) return false;
        // The countdown comes after the down/combat check, so it pauses while down or fighting.
        // From 0 the first call passes at once; after that only one call in SCAN_INTERVAL reaches
        // the dispatch checks.
        if ((--scanCd) > 0) return false;
        scanCd = SCAN_INTERVAL;
        // Only a dispatch-driven body tidies.
        if (!WorkDispatch.isDriven(mob, sl)) return false;
        // Resolve this mob's dispatched task; null means retry next interval.
        task = WorkDispatch.taskFor(mob, sl, StationKind.TIDY);
        if (task == null) return false;
        if (hasJunk(mob)) return true;
        WorkDispatch.noWork(mob, sl);   // nothing to carry: report no work, then idle
        return false;
    }

    @Override
    public boolean m_8045_() {
        // There is no countdown here, so a running tidy stops as soon as the pocket holds no junk
        // or the mob stops being driven.
        if (mob.isDown() || mob.m_5448_() != null) return false;
        return hasJunk(mob) && ((mob.m_9236_() instanceof ServerLevel sl)
                && WorkDispatch.isDriven(mob, sl));
    }

    @Override
    public void m_8041_() {
        // The visit is closed before chestPos is cleared, because closing needs the position.
        if (mob.m_9236_() instanceof ServerLevel sl) chestVisit.close(sl, chestPos);
        chestPos = null;
        mob.locomotion.hold();
    }

    @Override
    public void m_8037_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return;
        // Find the nearest accepting chest when none is targeted.
        if (chestPos == null) {
            chestPos = findChest(mob, sl, task);
            if (chestPos == null) return;          // no free chest found this tick; retry
        }

        // Walk to the chest.
        double dist = mob.m_20275_(chestPos.m_123341_() + 0.5, chestPos.m_123342_() + 0.5,
                chestPos.m_123343_() + 0.5);
        // The distance to the block centre is compared with the squared reach.
        if (dist > REACH_SQ) { walkTo(chestPos); return; }
        mob.locomotion.hold();

        // At the chest: deposit ONE junk stack per tick until empty.
        Container cont = Containers.loaded(sl, chestPos);
        if (cont == null) { chestPos = null; return; }  // re-target next tick
        // Wait until the chest visit has opened the chest.
        if (!chestVisit.arrive(sl, mob, chestPos)) return;
        SimpleContainer inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41619_() || isKeepItem(mob, s)) continue;
            // ChestFilters gate: a stack the chest won't take stays in the pocket.
            if (!ChestFilters.isAllowed(sl, chestPos, s)) continue;
            // Returning after one moved stack keeps it to one stack per tick. A failed move gives
            // up on this chest rather than trying later stacks.
            if (ItemTransfer.moveOneStack(inv, i, cont)) {
                mob.m_6674_(InteractionHand.OFF_HAND);
                return;
            } else break;
        }
        // This is reached when no stack moved: nothing left passes the filter, or a move failed.
        // The visit ends and the next tick picks a chest again.
        chestVisit.close(sl, chestPos);
        chestPos = null;         // nothing more moved into this chest — re-scan
    }

    /**
     * Does this mob have anything worth carrying out to a chest? True iff any
     * pocket slot holds an item that is NOT {@linkplain #isKeepItem a kept item}.
     * {@link #m_8036_} and {@link #m_8045_} gate the goal on this.
     */
    public static boolean hasJunk(KenshiMobBase mob) {
        // Empty slots never count, so an all-empty pocket gives false.
        SimpleContainer inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_41619_() && !isKeepItem(mob, s)) return true;
        }
        return false;
    }

    /**
     * Items a worker keeps on itself rather than tidying into a chest: medical kits,
     * {@link KatItem}s, {@link KenshiWeaponItem}s, any {@link TieredItem}, shields,
     * crossbows and bows, plus whatever item type it holds in either hand.
     * Everything else goes to the chest.
     *
     * Package-private (static) so other goals can share the same keep-set.
     */
    static boolean isKeepItem(KenshiMobBase mob, ItemStack s) {
        // The hand checks compare item types, so any stack of the same item as a held one stays in
        // the pocket, not just the held stack.
        Item item = s.m_41720_();
        if (item instanceof MedicalKitItem) return true;
        // The mod's fighting items, kept by class.
        if (item instanceof KatItem || item instanceof KenshiWeaponItem) return true;
        if (item instanceof TieredItem
                || item instanceof ShieldItem
                || item instanceof CrossbowItem
                || item instanceof BowItem) return true;
        // The item types in the mob's hands.
        return item == mob.m_21205_().m_41720_() || item == mob.m_21206_().m_41720_();
    }

    /**
     * The nearest chest with a free slot that accepts at least one junk item this mob
     * carries, or null. Searches {@code task}'s output containers; falls back to the
     * owner's territory chests ({@link TerritoryChestRegistry}) when there is no task
     * or it names no containers. A chest whose {@link ChestFilters} accept none of the
     * carried junk is skipped.
     */
    @Nullable
    private static BlockPos findChest(KenshiMobBase mob, ServerLevel sl,
            @Nullable WorkPlan.WorkTask task) {
        // An ownerless mob never gets a chest, even when its task names containers.
        UUID owner = mob.getOwnerUUID().orElse(null);
        if (owner == null) return null;
        SimpleContainer inv = mob.getPersonalInventory();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        // The task's output containers; else any known territory chest of the owner.
        List<BlockPos> chosen = task == null ? List.of()
                : WorkItems.containers(task.output());
        // Task containers win outright. Territory chests are searched only when the task names
        // none; they are never added to the task's list.
        java.util.Iterator<BlockPos> pool = (chosen.isEmpty()
                ? TerritoryChestRegistry.get(sl).chestsOf(sl, owner)
                : chosen).iterator();
        while (pool.hasNext()) {
            BlockPos p = pool.next();
            Container cont = Containers.loaded(sl, p);
            // A chest needs at least one empty slot. One whose stacks could still take more items
            // but has no empty slot is skipped.
            if (cont == null || isFull(cont)) continue;
            // Does any carried junk pass this chest's filter? If not, it's useless here.
            boolean accepts = false;
            // This stops at the first accepting stack, using the same keep and filter rules as the
            // deposit loop.
            for (int i = 0; i < inv.m_6643_() && !accepts; i++) {
                ItemStack s = inv.m_8020_(i);
                if (!s.m_41619_() && !isKeepItem(mob, s) && ChestFilters.isAllowed(sl, p, s)) {
                    accepts = true;
                }
            }
            if (!accepts) continue;
            double d = mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
            // Strict less-than keeps the first of two equally near chests.
            if (d < bestD) { bestD = d; best = p; }
        }
        return best;
    }

    private static boolean isFull(Container c) {
        // A container with no slots counts as full.
        for (int i = 0; i < c.m_6643_(); i++) if (c.m_8020_(i).m_41619_()) return false;
        return true;
    }

    private void walkTo(BlockPos p) {
        if ((--repath) > 0) return;
        repath = 20;
        // Carrying junk to a chest is a routine work errand: Urgency.WORK.
        mob.locomotion.request(new MoveIntent(
                new Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5),
                Urgency.WORK, 0.80).withSteering(false));
    }
}
