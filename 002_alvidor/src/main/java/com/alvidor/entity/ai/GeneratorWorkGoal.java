/*
 * Drives a worker through one refuel trip: the start check, which scans at most once every 40
 * calls, takes a GENERATOR task from WorkDispatch, picks a generator holding fewer than
 * REFILL_BELOW fuel items and, when the worker carries no fuel, picks a chest with fuel. Each tick
 * then either fetches from that chest or walks to the generator and inserts everything carried.
 * genPos is the shared state: clearing it ends the goal at the next continue check, and the stop
 * method closes any open chest visit and holds locomotion. WorkDispatch.done or noWork reports the
 * outcome.
 */
package com.alvidor.entity.ai;

import com.alvidor.block.power.PowerBlockEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.production.PowerNet;
import com.alvidor.territory.ChestFilters;
import com.alvidor.territory.TerritoryChestRegistry;
import com.alvidor.util.Containers;
import com.alvidor.work.WorkDispatch;
import com.alvidor.work.WorkItems;
import com.alvidor.work.WorkPlan;
import com.alvidor.work.WorkSite;

import java.util.EnumSet;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Refuel job: the worker picks a generator whose fuel runs low, fetches fuel
 * from a chest if it carries none, then walks to the generator and loads it.
 */
public class GeneratorWorkGoal extends Goal {
    /**
     * A generator needs fuel when its fuel stack is smaller than this, so a stack of 3 qualifies
     * and a stack of 4 does not.
     */
    public static final int REFILL_BELOW = 4;
    /**
     * Squared reach to a block center, which is 2.5 blocks.
     */
    private static final double REACH_SQR = 6.25;

    private final KenshiMobBase mob;
    @Nullable private WorkPlan.WorkTask task;
    @Nullable private BlockPos genPos;
    @Nullable private BlockPos chestPos;
    /**
     * Chest interaction state: arrive must return true before any item is taken, and close is
     * called on leaving.
     */
    private final ChestVisit chestVisit = new ChestVisit();
    /**
     * Calls left before walkTo sends its move request again.
     */
    private int repath;
    private int scanCd;

    public GeneratorWorkGoal(KenshiMobBase mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    public boolean m_8036_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
        if (mob.isDown() || mob.isCrawling() || mob.m_5448_() != null) return false;
        // The counter starts at 0, so the first call scans at once; after that the scan runs on
        // every 40th call.
        if (--scanCd > 0) return false;
        scanCd = 40;
        if (!WorkDispatch.isDriven(mob, sl)) return false;
        // Without a generator task the goal declines without reporting noWork.
        task = WorkDispatch.taskFor(mob, sl, StationKind.GENERATOR);
        if (task == null) return false;
        genPos = hungryGenerator(sl);
        if (genPos == null) { WorkDispatch.noWork(mob, sl); return false; }
        // A worker already holding fuel needs no chest and goes straight to the generator.
        if (carried() == 0) {
            chestPos = fuelChest(sl);
            if (chestPos == null) { WorkDispatch.noWork(mob, sl); return false; }
        }
        return true;
    }

    public boolean m_8045_() {
        return genPos != null && !mob.isDown() && mob.m_5448_() == null
                && mob.m_9236_() instanceof ServerLevel sl && WorkDispatch.isDriven(mob, sl);
    }

    public void m_8041_() {
        // The visit is closed before chestPos is cleared, because close needs the position.
        if (mob.m_9236_() instanceof ServerLevel sl && chestPos != null) chestVisit.close(sl, chestPos);
        genPos = null; chestPos = null;
        mob.locomotion.hold();
    }

    public void m_8037_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl) || genPos == null) return;
        // If the block is no longer a generator, clearing genPos makes the continue check end the
        // goal.
        if (!(sl.m_7702_(genPos) instanceof PowerBlockEntity gen)) { genPos = null; return; }

        if (carried() == 0) {
            if (chestPos == null) chestPos = fuelChest(sl);
            if (chestPos == null) { genPos = null; WorkDispatch.noWork(mob, sl); return; }
            // Asks for enough fuel to bring the generator's stack to 10, so a stack of 3 requests
            // 7; fetch returns early while walking, so this branch repeats each tick until fuel is
            // carried.
            fetch(sl, 10 - gen.fuelStack().m_41613_());
            return;
        }
        if (!walkTo(genPos)) return;
        // Load every carried fuel stack into the generator.
        var inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            // Only a positive insertFuel result marks the inventory changed and plays an off-hand
            // swing.
            if (PowerBlockEntity.isFuel(s) && gen.insertFuel(s) > 0) {
                inv.m_6596_(); mob.m_6674_(InteractionHand.OFF_HAND);
            }
        }
        // One loading pass finishes the job even if some fuel stayed in the inventory.
        genPos = null;
        WorkDispatch.done(mob);
    }

    /**
     * Takes fuel until the worker carries want items, each slot giving at most the remaining
     * shortfall. Afterwards the chest is marked changed, the visit is closed and chestPos is
     * cleared, even when nothing was taken. Coming away empty drops the generator and reports
     * noWork.
     */
    private void fetch(ServerLevel sl, int want) {
        if (!walkTo(chestPos)) return;
        Container c = Containers.at(sl, chestPos);
        if (c == null) { chestPos = null; return; }
        // Arrival may take several ticks, and nothing is taken until it succeeds.
        if (!chestVisit.arrive(sl, mob, chestPos)) return;
        var inv = mob.getPersonalInventory();
        for (int i = 0; i < c.m_6643_() && carried() < want; i++) {
            ItemStack s = c.m_8020_(i);
            if (!PowerBlockEntity.isFuel(s)) continue;
            ItemStack part = s.m_41620_(Math.min(s.m_41613_(), want - carried()));
            ItemStack rest = inv.m_19173_(part);
            // rest is the part that did not fit; growing the source stack puts it back in the
            // chest and ends the loop.
            if (!rest.m_41619_()) { s.m_41769_(rest.m_41613_()); break; }
        }
        c.m_6596_();
        chestVisit.close(sl, chestPos); chestPos = null;
        if (carried() == 0) { genPos = null; WorkDispatch.noWork(mob, sl); }
    }

    private int carried() {
        var inv = mob.getPersonalInventory();
        int n = 0;
        for (int i = 0; i < inv.m_6643_(); i++)
            if (PowerBlockEntity.isFuel(inv.m_8020_(i))) n += inv.m_8020_(i).m_41613_();
        return n;
    }

    @Nullable
    private BlockPos hungryGenerator(ServerLevel sl) {
        // A task with a fixed position limits the choice to that block, used only while it is a
        // generator that still needs fuel.
        if (task != null && task.pos() != null)
            return sl.m_7702_(task.pos()) instanceof PowerBlockEntity g && needs(g) ? task.pos() : null;
        // Otherwise the nearest needy generator on the employer's power net is chosen, by squared
        // distance to its block center.
        UUID owner = WorkSite.employer(mob);
        BlockPos best = null; double bd = Double.MAX_VALUE;
        for (PowerBlockEntity g : PowerNet.generatorsOf(sl, owner)) {
            if (!needs(g)) continue;
            double d = mob.m_20238_(Vec3.m_82512_(g.m_58899_()));
            if (d < bd) { bd = d; best = g.m_58899_(); }
        }
        return best;
    }

    private static boolean needs(PowerBlockEntity g) { return g.fuelStack().m_41613_() < REFILL_BELOW; }

    @Nullable
    private BlockPos fuelChest(ServerLevel sl) {
        if (task != null) {
            // Containers named in the task's fuel input win: the first that holds fuel is used,
            // and if none does the search fails without falling back to territory chests.
            var chosen = WorkItems.containers(task.input("fuel"));
            if (!chosen.isEmpty()) {
                for (BlockPos p : chosen) if (hasFuel(sl, p)) return p;
                return null;
            }
        }
        UUID owner = WorkSite.employer(mob);
        if (owner == null) return null;
        BlockPos best = null; double bd = Double.MAX_VALUE;
        for (BlockPos p : TerritoryChestRegistry.get(sl).chestsOf(sl, owner)) {
            if (!hasFuel(sl, p)) continue;
            double d = mob.m_20238_(Vec3.m_82512_(p));
            if (d < bd) { bd = d; best = p; }
        }
        return best;
    }

    private static boolean hasFuel(ServerLevel sl, BlockPos p) {
        Container c = Containers.loaded(sl, p);
        // Only loaded containers that pass ChestFilters.isUsable count.
        if (c == null || !ChestFilters.isUsable(sl, p)) return false;
        for (int i = 0; i < c.m_6643_(); i++) if (PowerBlockEntity.isFuel(c.m_8020_(i))) return true;
        return false;
    }

    private boolean walkTo(BlockPos p) {
        if (mob.m_20238_(Vec3.m_82512_(p)) <= REACH_SQR) return true;
        // repath starts at 0, so the first out-of-reach call sends the request, then one follows
        // every 20 calls; the target is the block's center in x and z at the block's base height.
        if (--repath <= 0) {
            repath = 20;
            mob.locomotion.request(new MoveIntent(
                    new Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5),
                    Urgency.WORK, 0.8).withSteering(false));
        }
        return false;
    }
}
