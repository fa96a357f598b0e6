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
import com.alvidor.work.WorkSite;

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
 * TIDY station work: walk to the nearest employer chest that has free space and accepts some of the
 * carried junk, open it, move the junk in one stack at a time, then close it and repeat until only
 * kept items remain.
 *
 * <p>Kept items never get banked: medical kits, kat items, weapons, tools, shields, bows, crossbows
 * and whatever is held in the main or off hand.
 */
public class WorkTidyGoal extends Goal {

    private static final int SCAN_INTERVAL = 100; // 5 s
    private static final int CHEST_R = 24;
    private static final double REACH_SQ = 6.25; // 2.5 blocks, squared

    private final KenshiMobBase mob;
    private BlockPos chestPos;
    private final ChestVisit chestVisit = new ChestVisit();
    private int scanCd = 0;
    private int repath = 0;
    @Nullable private WorkPlan.WorkTask task;

    public WorkTidyGoal(KenshiMobBase mob) {
        this.mob = mob;
        // MOVE and LOOK are claimed so other goals using either flag cannot run alongside tidying.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // The scan cooldown below only counts down while the mob is up and has no target, so
        // combat pauses it rather than using it up.
        if (!(mob.m_9236_() instanceof ServerLevel sl) || mob.isDown() || mob.m_5448_() != null) return false;
        // The counter starts at 0, so the first eligible poll scans at once; after that only every
        // SCAN_INTERVAL-th poll does.
        if (--scanCd > 0) return false;
        scanCd = SCAN_INTERVAL;
        if (!WorkDispatch.isDriven(mob, sl)) return false;
        task = WorkDispatch.taskFor(mob, sl, StationKind.TIDY);
        if (task == null) return false;
        if (hasJunk(mob)) return true;
        // Reported only when a TIDY task exists but everything carried is a kept item.
        WorkDispatch.noWork(mob, sl);
        return false;
    }

    @Override
    public boolean m_8045_() {
        // Not throttled, so the goal stops the same tick the last junk is banked or a target
        // appears.
        return !mob.isDown() && mob.m_5448_() == null && hasJunk(mob)
                && mob.m_9236_() instanceof ServerLevel sl && WorkDispatch.isDriven(mob, sl);
    }

    @Override
    public void m_8041_() {
        // Shuts the chest visit whichever condition ended the goal.
        if (mob.m_9236_() instanceof ServerLevel sl) chestVisit.close(sl, chestPos);
        chestPos = null;
        mob.locomotion.hold();
    }

    @Override
    public void m_8037_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return;
        if (chestPos == null) {
            // Searched again every tick until a chest qualifies.
            chestPos = findChest(mob, sl, task);
            if (chestPos == null) return; // no suitable chest right now
        }
        double distSq = mob.m_20275_(chestPos.m_123341_() + 0.5, chestPos.m_123342_() + 0.5, chestPos.m_123343_() + 0.5);
        if (distSq > REACH_SQ) {
            walkTo(chestPos);
            return;
        }
        mob.locomotion.hold();
        Container cont = Containers.loaded(sl, chestPos);
        // The chest is unloaded or no longer a container, so search again next tick.
        if (cont == null) { chestPos = null; return; }
        if (!chestVisit.arrive(sl, mob, chestPos)) return; // not ready to transfer yet
        SimpleContainer inv = mob.getPersonalInventory();
        // At most one stack moves per tick. Stacks this chest's filter rejects are skipped, but
        // the first allowed stack that fails to move ends the cycle as if the chest were full.
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41619_() || isKeepItem(mob, s) || !ChestFilters.isAllowed(sl, chestPos, s)) continue;
            if (ItemTransfer.moveOneStack(inv, i, cont)) {
                mob.m_6674_(InteractionHand.OFF_HAND);
                return;
            } else break;
        }
        // Cycle done (emptied or chest full): tap shut and forget this chest.
        chestVisit.close(sl, chestPos);
        // Clearing the position makes the next tick pick a chest again, possibly another one for
        // junk this chest's filter refused.
        chestPos = null;
    }

    // Static helpers

    public static boolean hasJunk(KenshiMobBase mob) {
        // Junk is any non-empty stack isKeepItem rejects; an empty inventory has none.
        SimpleContainer inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_41619_() && !isKeepItem(mob, s)) return true;
        }
        return false;
    }

    /**
     * Held items match by item type, so every stack of the held item is kept. An empty hand yields
     * air, which no non-empty stack matches.
     */
    static boolean isKeepItem(KenshiMobBase mob, ItemStack s) {
        Item item = s.m_41720_();
        return item instanceof MedicalKitItem
                || item instanceof KatItem
                || item instanceof KenshiWeaponItem
                || item instanceof TieredItem || item instanceof ShieldItem || item instanceof CrossbowItem || item instanceof BowItem
                || item == mob.m_21205_().m_41720_()
                || item == mob.m_21206_().m_41720_();
    }

    /** The nearest loaded, non-full container whose filter accepts at least one carried junk item, else null.
     *  Uses the task's chosen output containers when it has any; otherwise every chest the employer owns in
     *  the territory. */
    @Nullable
    private static BlockPos findChest(KenshiMobBase mob, ServerLevel sl, @Nullable WorkPlan.WorkTask task) {
        // A mob with no employer has nowhere to bank.
        UUID owner = WorkSite.employer(mob);
        if (owner == null) return null;
        SimpleContainer inv = mob.getPersonalInventory();
        BlockPos best = null; double bestD = Double.MAX_VALUE;
        // An empty output list falls back to all the employer's territory chests.
        List<BlockPos> chosen = task == null ? List.of() : WorkItems.containers(task.output());
        for (BlockPos p : chosen.isEmpty() ? TerritoryChestRegistry.get(sl).chestsOf(sl, owner) : chosen) {
            Container cont = Containers.loaded(sl, p);
            // Full means no empty slot; a chest whose only room is in partial stacks is skipped.
            if (cont == null || isFull(cont)) continue;
            // Skip chests whose filter accepts nothing we carry.
            boolean accepts = false;
            for (int i = 0; i < inv.m_6643_() && !accepts; i++) {
                ItemStack s = inv.m_8020_(i);
                accepts = !s.m_41619_() && !isKeepItem(mob, s) && ChestFilters.isAllowed(sl, p, s);
            }
            if (!accepts) continue;
            double dist = mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
            // Squared distances compare the same as real ones; on a tie the first chest found
            // wins.
            if (dist < bestD) { bestD = dist; best = p; }
        }
        return best;
    }

    private static boolean isFull(Container c) {
        // A container with no slots counts as full.
        for (int i = 0; i < c.m_6643_(); i++) if (c.m_8020_(i).m_41619_()) return false;
        return true;
    }

    private void walkTo(BlockPos p) {
        // A move is requested at most every 20 ticks; the counter starts at 0, so the first call
        // requests at once.
        if (--repath <= 0) {
            repath = 20;
            mob.locomotion.request(new MoveIntent(
                    new Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5), Urgency.WORK, 0.8)
                    .withSteering(false));
        }
    }
}
