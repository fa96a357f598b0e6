package com.alvidor.entity.ai;

import com.alvidor.block.machine.AbstractMachineBlockEntity;
import com.alvidor.block.machine.MachineRegistry;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.skills.KenshiSkill;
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

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/** Machine work cycle: walk to a station ({@link AbstractMachineBlockEntity}), claim it, work it
 * until a slot fills, collect its contents into this mob's personal inventory, then walk to a
 * chest and deposit the products. Runs only while {@link WorkDispatch} drives the mob and
 * yields to combat, warnings and arrests. Stations are claimed through
 * {@link AbstractMachineBlockEntity#claim} so two mobs never tend one station. */
public class MachineWorkGoal extends Goal {

    /**
     * Squared reach, compared against the squared distance to the block centre: 2.5 * 2.5 = 6.25,
     * so the mob counts as arrived within 2.5 blocks.
     */
    private static final double REACH_SQR = 2.5 * 2.5;
    /**
     * Ticks between station re-searches while not carrying a load; at 20 ticks a second that is
     * every 3 seconds.
     */
    private static final int RESCAN = 60;

    /** Station outputs the mob ships to a chest when no task names its products.
     * A static allowlist on purpose: {@code findChest} only steers these goods to territory
     * chests whose filter accepts them ({@code ChestFilters.isAllowed}). A tasked load instead
     * carries exactly what it gathered (see {@link #isProduct}). */
    private static final Set<Item> MACHINE_GOODS = Set.of(
            Items.f_42594_,
            Items.f_41832_,
            Items.f_42170_,
            Items.f_42064_,
            Items.f_41958_,
            Items.f_151050_,
            Items.f_42413_,
            Items.f_151051_,
            Items.f_151053_);

    private final KenshiMobBase mob;
    private BlockPos machinePos;
    /** The territory chest this load deposits into, picked once the machine is empty and
     * held across ticks until reached. */
    private BlockPos chestPos;
    private boolean carrying;
    /** Shared arrive-at-container lifecycle (open + animate + dwell). */
    private final ChestVisit chestVisit = new ChestVisit();
    private int rescan = 0;
    private int repath = 0;
    /** The structured work order for this cycle, or {@code null}. While set, the station may be
     * pinned by the order, the deposit target comes from its OUTPUT containers and a finished
     * load is reported through {@link WorkDispatch#done}. */
    @Nullable
    private WorkPlan.WorkTask task;
    /** Items this task produced and we gathered — what home-carry pushes to OUTPUT (not general goods). */
    private final Set<Item> produced = new HashSet<>();

    public MachineWorkGoal(KenshiMobBase mob) {
        this.mob = mob;
        // Only the MOVE flag is taken, so this goal competes with other movement goals but not
        // with looking or targeting.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
        if (mob.isDown() || mob.isCrawling()) return false;
        if (mob.m_5448_() != null && mob.m_5448_().m_6084_()) return false;
        // Yield to an open warning or arrest.
        if (mob.warnTargetId >= 0 || mob.arrestTargetId >= 0) return false;
        // Works only while the dispatcher drives this mob and hands it a machine order.
        if (WorkDispatch.isDriven(mob, sl)) {
            // The order stays on the field; findWork, isProduct and findChest read it for the rest
            // of the cycle.
            task = WorkDispatch.taskFor(mob, sl, StationKind.MACHINE);
            if (task == null) return false;
            // findWork also claims the station it returns, so passing this check already holds the
            // claim; machinePos is still null, so the first tick searches and claims again.
            if (findWork(sl) != null) return true;
            // No free station for this order: report it to the dispatcher.
            WorkDispatch.noWork(mob, sl);
            return false;
        }
        return false;
    }

    /** Keep working while the current station still stands and the dispatcher still drives
     * this mob; a live target ends the cycle. */
    @Override
    public boolean m_8045_() {
        if (mob.m_5448_() != null && mob.m_5448_().m_6084_()) return false;
        return machinePos != null && mob.m_9236_() instanceof ServerLevel sl
                && machineAt(sl, machinePos) != null
                && WorkDispatch.isDriven(mob, sl);
    }

    @Override
    public void m_8041_() {
        if (mob.m_9236_() instanceof ServerLevel sl) {
            if (machinePos != null) {
                AbstractMachineBlockEntity be = machineAt(sl, machinePos);
                // Release the claim so another mob may take the station, whatever ended this
                // cycle.
                if (be != null) be.release(mob.m_20148_());
            }
            // Close any chest left open mid-deposit.
            chestVisit.close(sl, chestPos);
        }
        // Reset so the next start begins with a fresh search and no half-finished load.
        machinePos = null; chestPos = null; carrying = false; produced.clear();
        mob.locomotion.hold();
    }

    @Override
    public void m_8037_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return;
        // Re-search only while not carrying: a loaded mob stays bound to its station until the
        // deposit ends, while an idle one re-checks every RESCAN ticks and may move to a nearer or
        // pinned station.
        if (machinePos == null || (!carrying && --rescan <= 0)) {
            rescan = RESCAN;
            BlockPos t = findWork(sl);
            if (machinePos != null && !machinePos.equals(t)) {
                AbstractMachineBlockEntity old = machineAt(sl, machinePos);
                if (old != null) old.release(mob.m_20148_());
            }
            if (t == null) { machinePos = null; return; }  // nothing to do -> the goal ends
            machinePos = t;
        }
        AbstractMachineBlockEntity be = machineAt(sl, machinePos);
        // machineAt also returns null for an unloaded chunk, so a station whose chunk unloads ends
        // the goal too.
        if (be == null) { machinePos = null; return; }  // station gone -> the goal ends
        if (carrying) { tickCarry(sl, be); return; }
        // Walk onto the station, face it, then work it.
        if (!walkTo(machinePos)) return;
        mob.m_21563_().m_24946_(machinePos.m_123341_() + 0.5, machinePos.m_123342_() + 0.5, machinePos.m_123343_() + 0.5);
        // Periodic work swing and sound.
        if (mob.f_19797_ % 12 == 0) {
            mob.setAttackVariant((byte) 2);
            mob.m_6674_(InteractionHand.OFF_HAND);
            // Pitch varies between 0.9 and 1.1 so repeated swings don't sound identical.
            sl.m_5594_(null, machinePos, SoundEvents.f_12446_,
                    SoundSource.BLOCKS, 0.5F, 0.9F + sl.f_46441_.m_188501_() * 0.2F);
        }
        // Work the station at this mob's labouring skill; a produced item earns labouring xp.
        boolean produced = be.tickWork(sl, mob.getSkillLevel(
                KenshiSkill.LABOURING));
        if (produced) {
            sl.m_5594_(null, machinePos, SoundEvents.f_12019_,
                    SoundSource.BLOCKS, 0.5F, 1.1F);
            // Each produced item adds 0.25 labouring xp, so four items give one full point.
            mob.addSkillXp(KenshiSkill.LABOURING, 0.25f);
        }
        // chestPos is cleared so each load picks its deposit chest anew once the station is empty.
        if (be.hasFullSlot()) { carrying = true; chestPos = null; } // carry the load home
    }

    /** Empty the station into the mob's bag, then walk to a chest and drop the products off. */
    private void tickCarry(ServerLevel sl, AbstractMachineBlockEntity be) {
        // Gather phase: runs until the station has nothing left or the bag can take no more.
        if (!isEmpty(be)) {                                 // still stocked -> gather before heading home
            if (!walkTo(machinePos)) return;
            SimpleContainer inv = mob.getPersonalInventory();
            // Only the first non-empty slot is tried each tick; a successful move returns, so the
            // station empties one stack per tick.
            for (int i = 0; i < be.m_6643_(); i++) {
                if (be.m_8020_(i).m_41619_()) continue;
                Item taken = be.m_8020_(i).m_41720_();
                if (ItemTransfer.moveOneStack(be, i, inv)) { produced.add(taken); mob.setAttackVariant((byte) 2); mob.m_6674_(InteractionHand.OFF_HAND); return; } // one move per swing -> live gather animation
                break;                                      // carry full -> go deposit what we have
            }
            // carry full / nothing movable -> head home as-is
            if (!hasCarriedGoods()) { carrying = false; return; }
        }
        // Walk to the SAME chest every tick until reached.
        if (chestPos == null) {
            // Picked once and held in chestPos, so the mob keeps walking to the same chest instead
            // of switching mid-walk.
            chestPos = findChest(sl);
            if (chestPos == null) return;                   // no chest of our filed items yet -> keep carrying
        }
        if (!walkTo(chestPos)) return;
        Container cont = Containers.at(sl, chestPos);
        if (cont == null) { chestPos = null; return; }      // chest re-filed/destroyed mid-walk -> re-pick
        if (!chestVisit.arrive(sl, mob, chestPos)) return;  // open + animate + dwell first
        SimpleContainer inv = mob.getPersonalInventory();
        // One stack per tick: only products the chest filter allows move, and each success returns
        // to animate the next swing.
        for (int i = 0; i < inv.m_6643_(); i++) {           // dump produced goods
            ItemStack s = inv.m_8020_(i);
            if (!s.m_41619_() && isProduct(s) && ChestFilters.isAllowed(sl, chestPos, s)
                    && ItemTransfer.moveOneStack(inv, i, cont)) { mob.setAttackVariant((byte) 2); mob.m_6674_(InteractionHand.OFF_HAND); return; } // one move per swing
        }
        // Fully handed over: close the chest and end the load.
        chestVisit.close(sl, chestPos);
        // Reaching here means no stack could move: all products handed over, or the rest refused
        // by the filter or a full chest. The load ends either way and leftovers stay in the bag;
        // clearing produced makes isProduct fall back to MACHINE_GOODS until the next gather.
        carrying = false; chestPos = null; produced.clear();
        // Report the finished load to the dispatcher.
        if (task != null) WorkDispatch.done(mob);
    }

    /** Whether the mob still carries anything routable to the work chests: for a tasked load
     * what it gathered this run, otherwise the {@link #MACHINE_GOODS} allowlist. */
    private boolean hasCarriedGoods() {
        SimpleContainer inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (isProduct(inv.m_8020_(i))) return true;
        }
        return false;
    }

    /** True for goods the mob carries to the chests: during a tasked load precisely what was
     * gathered this run, otherwise {@link #MACHINE_GOODS}. */
    private boolean isProduct(ItemStack s) {
        if (s.m_41619_()) return false;
        // A tasked load that has gathered nothing yet still falls back to MACHINE_GOODS.
        if (task != null && !produced.isEmpty()) return produced.contains(s.m_41720_());
        return MACHINE_GOODS.contains(s.m_41720_());
    }

    /**
     * A container with no slots counts as empty.
     */
    private static boolean isEmpty(Container c) {
        for (int i = 0; i < c.m_6643_(); i++) if (!c.m_8020_(i).m_41619_()) return false;
        return true;
    }

    /** Close the distance to a block, holding while reached and re-pathing on a slow cadence. */
    private boolean walkTo(BlockPos p) {
        double d2 = mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
        // Hold while in reach so the mob stops on the spot instead of walking on past the target.
        if (d2 <= REACH_SQR) { mob.locomotion.hold(); return true; }
        // At most one move request per 20 ticks while out of reach.
        if (--repath <= 0) {
            repath = 20;
            // The target sits at the block's floor height (no +0.5 on y), unlike the reach check,
            // which measures to the block centre.
            mob.locomotion.request(new MoveIntent(new Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5),
                    Urgency.WORK, 0.8).withSteering(false));
        }
        return false;
    }

    /** The machine block entity at {@code p}, or {@code null} if absent or its chunk is unloaded. */
    private static AbstractMachineBlockEntity machineAt(ServerLevel sl, BlockPos p) {
        // Checked before the block-entity lookup so an unloaded position yields null.
        if (!LoadedChunks.block(sl, p)) return null;
        return sl.m_7702_(p) instanceof AbstractMachineBlockEntity be ? be : null;
    }

    /** The station the order pins, if it names one and no other mob has claimed it; otherwise
     * the nearest unclaimed station registered in the owner's territory. */
    @Nullable
    private static BlockPos locateNearest(KenshiMobBase mob, ServerLevel sl,
                                          @Nullable WorkPlan.WorkTask task) {
        if (task != null && task.pos() != null) {
            AbstractMachineBlockEntity pinned = machineAt(sl, task.pos());
            // A pinned station claimed by another mob gives null; there is no fallback to the
            // territory search.
            return pinned != null && !pinned.isClaimedByOther(mob.m_20148_()) ? task.pos() : null;
        }
        UUID owner = mob.getOwnerUUID().orElse(null);
        if (owner == null) return null;
        BlockPos beacon = TerritoryData.get(sl).beaconOf(owner);
        if (beacon == null) return null;
        MachineRegistry.get(sl).rescan(sl, owner, beacon,
                Territories.beaconRadius(sl, owner));
        // Nearest by squared distance to each block centre; unloaded stations and those claimed by
        // another mob are skipped.
        BlockPos best = null; double bestD = Double.MAX_VALUE;
        for (BlockPos p : MachineRegistry.get(sl).machinesOf(sl, owner)) {
            AbstractMachineBlockEntity mbe = machineAt(sl, p);
            if (mbe == null || mbe.isClaimedByOther(mob.m_20148_())) continue;
            double d = mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
            if (d < bestD) { bestD = d; best = p; }
        }
        return best;
    }

    private BlockPos findWork(ServerLevel sl) {
        BlockPos best = locateNearest(mob, sl, task);
        if (best != null) { // claim so a second mob doesn't contest the same station
            AbstractMachineBlockEntity mbe = machineAt(sl, best);
            if (mbe != null) mbe.claim(mob.m_20148_());
        }
        return best;
    }

    /** The chest to bring finished goods to: one of the task's chosen output containers with
     * room, else the nearest loaded territory chest with room whose filter accepts a carried
     * product. */
    @Nullable
    private BlockPos findChest(ServerLevel sl) {
        UUID owner = mob.getOwnerUUID().orElse(null);
        if (owner == null) return null;
        SimpleContainer inv = mob.getPersonalInventory();
        if (task != null) {
            // A tasked order deposits into its chosen OUTPUT containers; with none chosen it
            // falls back to the territory chests below.
            List<BlockPos> chosen = WorkItems.containers(task.output());
            if (!chosen.isEmpty()) {
                // The first loaded container with an empty slot wins, in the order the output
                // lists them.
                for (BlockPos p : chosen) {
                    Container c = Containers.loaded(sl, p);
                    if (c != null && !isFull(c)) return p;
                }
                return null;  // chosen output full/unloaded -> don't spill elsewhere
            }
        }
        BlockPos best = null; double bestD = Double.MAX_VALUE;
        for (BlockPos p : TerritoryChestRegistry.get(sl).chestsOf(sl, owner)) {
            if (!LoadedChunks.block(sl, p)) continue;                  // can't tend an unloaded chest
            Container cont = Containers.at(sl, p);
            if (cont == null || isFull(cont)) continue;                // keep looking for one with room
            boolean accepts = false;                                   // does it take what we carry?
            // Stops at the first carried product stack this chest's filter allows; products are
            // judged by isProduct, so a tasked load checks what it gathered.
            for (int i = 0; i < inv.m_6643_() && !accepts; i++) {
                ItemStack s = inv.m_8020_(i);
                if (!s.m_41619_() && isProduct(s)
                        && ChestFilters.isAllowed(sl, p, s)) accepts = true;
            }
            if (!accepts) continue;
            double d = mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
            if (d < bestD) { bestD = d; best = p; }
        }
        return best;
    }

    /**
     * Full means no empty slot; partly filled stacks are not counted as room, and a container with
     * no slots counts as full.
     */
    private static boolean isFull(Container c) {
        for (int i = 0; i < c.m_6643_(); i++) if (c.m_8020_(i).m_41619_()) return false;
        return true;
    }
}
