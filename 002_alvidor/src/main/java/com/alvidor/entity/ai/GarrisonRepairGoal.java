package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.ruin.PhantomIndex;
import com.alvidor.ruin.Ruin;
import com.alvidor.util.Containers;
import com.alvidor.work.WorkDispatch;
import com.alvidor.work.WorkPlan;
import com.alvidor.work.WorkSite;

import java.util.EnumSet;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Restores phantom (ruined) blocks inside the employer's zone. Fetches
 * building materials from the employer's source chests into the personal
 * inventory, walks to the nearest phantom it can pay for and restores it,
 * then moves on to the next nearby one while the pocket lasts.
 *
 * <p>Only runs for work-driven mobs whose employer has a Repair task
 * (see {@link WorkDispatch#isDriven} and {@link WorkDispatch#taskFor}).
 */
public class GarrisonRepairGoal extends Goal {

    private static final double WALK = 0.9;
    /**
     * Compared with squared distance to the block centre, so the reach is about 3.46 blocks.
     */
    private static final double REACH_SQR = 12.0;
    /** Radius around a just-restored block searched for the next one. */
    private static final int BATCH_R = 4;

    /** Ticks between place attempts. */
    private static final int PLACE_EVERY = 4;

    /**
     * Extra material taken on top of the cost when fetching, so the fixer
     * doesn't walk back to the chest for every block.
     */
    private static final int TAKE_EXTRA_MATERIAL = 48;
    /** How long to wait before re-scanning after a dry pass (ticks). */
    private static final int IDLE_RESCAN = 100;

    /** Search radius around this mob when the employer has no anchor. */
    private static final int SEARCH_R = 48;

    private final KenshiMobBase mob;

    /** The employer's Repair task — its "from" input wires the source chests. */
    @Nullable
    private WorkPlan.WorkTask task;

    // ── current job ─────────────────────────────────────────────────
    @Nullable
    private Target target;
    /** Where we're walking to grab materials. null when target is already in-budget. */
    @Nullable
    private BlockPos chestPos;
    /**
     * True while the pocket holds less than the target's cost; each tick then runs only the chest
     * trip.
     */
    private boolean fetching;
    /** Opens and closes the chest on arrival (see {@link ChestVisit}). */
    private final ChestVisit chestVisit = new ChestVisit();

    /** One phantom to restore and what restoring it costs. */
    private record Target(BlockPos pos, Pay pay) {}

    /** Item and count a restore costs. */
    private record Pay(net.minecraft.world.item.Item item, int count) {}

    /** The material every rebuild spends. */
    private static net.minecraft.world.item.Item material() {
        return com.alvidor.production.KMaterial.BUILDING_MATERIALS.item();
    }

    // ── timing ──────────────────────────────────────────────────────
    private int repath;
    /**
     * Starts at 0, so the first check that gets past the task lookup scans at once. After a dry
     * pass it blocks at least IDLE_RESCAN further checks.
     */
    private int cooldown;
    private int placeCd;

    public GarrisonRepairGoal(KenshiMobBase mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return false;
        // Busy with something else — no new job over a held one.
        if (WorkDispatch.busyWhy(mob) != null) return false;
        if (!WorkDispatch.isDriven(mob, level)) return false;

        // The employer's Repair plan is the mandate, and there is no work
        // without one.
        task = WorkDispatch.taskFor(mob, level, StationKind.REPAIR);
        if (task == null) return false;

        if (--cooldown > 0) return false;

        // Counts the pocket plus every loaded source chest, so a target can be picked whose cost
        // still has to be fetched.
        var have = stock(level);

        Target t = findTarget(level, have);
        if (t == null) {
            // Nothing to fix near home.
            cooldown = IDLE_RESCAN + mob.m_217043_().m_188503_(40);
            WorkDispatch.noWork(mob, level);
            return false;
        }
        target = t;

        // Do we already own enough material to do the job?
        fetching = count(mob.getPersonalInventory(), t.pay().item()) < t.pay().count();
        // The chosen chest only has to hold some of the material. tickFetch moves on to further
        // chests if one is not enough.
        chestPos = fetching ? chestWith(level, t.pay().item()) : null;
        // If we'd need to fetch but no chest has what we need, retry later.
        if (fetching && chestPos == null) {
            target = null;
            return false;
        }
        return true;
    }

    @Override
    public boolean m_8045_() {
        // The job ends as soon as the target is cleared, or the mob has an m_5448_ target for
        // which m_6084_ holds.
        return target != null && mob.m_9236_() instanceof ServerLevel level
                && WorkDispatch.isDriven(mob, level) && (mob.m_5448_() == null || !mob.m_5448_().m_6084_());
    }

    @Override
    public void m_8041_() {
        // Closes a chest left open by a fetch that was interrupted mid-visit.
        if (mob.m_9236_() instanceof ServerLevel level) chestVisit.close(level, chestPos);
        target = null;
        chestPos = null;
        fetching = false;
        mob.locomotion.hold();
    }

    @Override
    public void m_8037_() {
        if (!(mob.m_9236_() instanceof ServerLevel level) || target == null) return;
        if (fetching) { tickFetch(level); return; }
        BlockPos dst = target.pos();
        if (!near(dst)) return;
        mob.locomotion.hold();
        mob.m_21563_().m_24946_(dst.m_123341_() + 0.5, dst.m_123342_() + 0.5, dst.m_123343_() + 0.5);
        // One place attempt per PLACE_EVERY ticks once in reach. placeCd is not reset between
        // jobs.
        if (--placeCd > 0) return;
        placeCd = PLACE_EVERY;
        mob.m_6674_(net.minecraft.world.InteractionHand.MAIN_HAND);
        var pay = target.pay();
        // Out of material: step off and let canUse() find us a supply run.
        if (count(mob.getPersonalInventory(), pay.item()) < pay.count()) {
            target = null;
            return;
        }
        // Material is spent only when the block is still a phantom and the restore succeeds.
        // Otherwise the block is skipped at no cost and next() still runs.
        if (Ruin.isPhantom(level.m_8055_(dst)) && Ruin.restore(level, dst)) {
            remove(mob.getPersonalInventory(), pay.item(), pay.count());
        }
        // Move on to a nearby phantom, if the pocket can pay for one.
        next(level);
    }

    /**
     * After a restore, pick the nearest phantom within {@link #BATCH_R} of it
     * that the personal inventory can pay for; otherwise the target is cleared.
     */
    private void next(ServerLevel level) {
        BlockPos done = target.pos();
        // Cleared first, so a failed search leaves no target and the goal ends.
        target = null;
        var employer = WorkSite.employer(mob);
        if (employer == null) return;
        // Built from the pocket only, after this restore's cost was removed. The next block must
        // be payable without another chest trip.
        var room = new java.util.HashMap<net.minecraft.world.item.Item, Integer>();
        var pocket = mob.getPersonalInventory();
        for (int i = 0; i < pocket.m_6643_(); i++) {
            if (!pocket.m_8020_(i).m_41619_()) {
                room.merge(pocket.m_8020_(i).m_41720_(), pocket.m_8020_(i).m_41613_(), Integer::sum);
            }
        }
        // The radius is centred on the block just restored, not on the mob.
        var nextT = nearest(level, done, BATCH_R, employer, room);
        if (nextT != null) target = nextT;
    }

    // ── fetcher ─────────────────────────────────────────────────────

    private void tickFetch(ServerLevel level) {
        if (chestPos == null || target == null) {
            fetching = false;
            return;
        }
        if (!near(chestPos)) return;
        mob.locomotion.hold();

        Container c = Containers.loaded(level, chestPos);
        if (c == null) {
            target = null;
            fetching = false;
            return;
        }
        // Returns false until the visit is ready; the whole fetch is retried next tick.
        if (!chestVisit.arrive(level, mob, chestPos)) return;
        var t = target;
        var pay = t.pay();
        var inv = mob.getPersonalInventory();
        boolean full = false;
        // Grab the deficit + a small budget so we don't trot back for every brick.
        int want = (pay.count() + TAKE_EXTRA_MATERIAL) - count(inv, pay.item());
        for (int i = 0; i < c.m_6643_() && want > 0; i++) {
            var st = c.m_8020_(i);
            if (st.m_41720_() != pay.item()) continue;
            var take = st.m_41620_(Math.min(want, st.m_41613_()));
            int n = take.m_41613_();
            // When the pocket can't take the split stack, its count goes back onto the chest slot
            // and the loop stops.
            if (!ItemTransfer.addStack(inv, take)) {
                st.m_41769_(take.m_41613_());
                full = true;
                break;
            }
            want -= n;
        }
        c.m_6596_();
        chestVisit.close(level, chestPos);
        chestPos = null;

        // Ready to place → walk to target. Otherwise pick another supply chest;
        // if none, give up the job this pass.
        if (count(inv, pay.item()) >= pay.count()) {
            fetching = false;
        } else {
            chestPos = full ? null : chestWith(level, pay.item());
            if (chestPos == null) {
                if (full) cooldown = IDLE_RESCAN;
                target = null;
                fetching = false;
            }
        }
    }

    // ── helpers ────────────────────────────────────────────────────

    private boolean near(BlockPos p) {
        if (mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5) <= REACH_SQR) return true;
        // A walk request is reissued at most every 20 ticks. The counter is shared by the chest
        // and target legs.
        if (--repath <= 0) {
            repath = 20;
            mob.locomotion.request(new com.alvidor.entity.ai.locomotion.MoveIntent(
                    new Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5),
                    com.alvidor.entity.ai.locomotion.Urgency.WORK, WALK).withSteering(false));
        }
        return false;
    }

    /** What restoring {@code original} costs, or null if {@code have} can't cover it. */
    @Nullable
    private Pay payFor(net.minecraft.world.level.block.state.BlockState original, Map<net.minecraft.world.item.Item, Integer> have) {
        // Every block is paid in material(), so only that entry of have matters.
        int cost = com.alvidor.territory.RepairCost.of(original);
        int purse = have.getOrDefault(material(), 0);
        return purse >= cost ? new Pay(material(), cost) : null;
    }

    @Nullable
    private Target findTarget(ServerLevel level, Map<net.minecraft.world.item.Item, Integer> have) {
        java.util.UUID employer = WorkSite.employer(mob);
        if (employer == null) return null; // no employer, no work
        // The search radius rides with the zone: its radius plus how far the
        // mob stands from the anchor.
        var anchor = WorkSite.anchor(level, employer);
        // Example: zone radius 32 with the mob 10.7 blocks from the anchor gives 32 + 10 = 42. The
        // cast truncates.
        int r = anchor == null ? SEARCH_R : WorkSite.radius(level, employer)
                + (int) Math.sqrt(mob.m_20183_().m_123331_(anchor));
        return nearest(level, mob.m_20183_(), r, employer, have);
    }

    /**
     * The best restorable phantom within {@code searchR} that sits inside
     * {@code employer}'s zone and that {@code have} can pay for. Scored by
     * squared distance plus a height penalty, so lower blocks come first.
     */
    @Nullable
    private Target nearest(ServerLevel level, BlockPos origin, int searchR, java.util.UUID employer, Map<net.minecraft.world.item.Item, Integer> have) {
        Target best = null;
        double bestScore = Double.MAX_VALUE;
        for (BlockPos p : PhantomIndex.near(origin, searchR)) {
            // Squared distance plus 4 per Y level. A block 5 away at Y 64 scores 25 + 256 = 281
            // and beats one 3 away at Y 70 (9 + 280 = 289). The cheap score test runs before the
            // ownership and cost lookups, and ties keep the first found.
            double score = p.m_123331_(origin) + p.m_123342_() * 4.0;
            if (score >= bestScore) continue;
            if (!WorkSite.owns(level, employer, p)) continue;
            var original = Ruin.originalAt(level, p);
            if (original == null) continue;
            var pay = payFor(original, have);
            if (pay == null) continue;
            best = new Target(p, pay);
            bestScore = score;
        }
        return best;
    }

    /**
     * The containers the fixer may take from: the task's wired "from" chests
     * if there are any, else every usable territory chest of the employer.
     */
    private java.util.List<BlockPos> sources(ServerLevel level) {
        java.util.List<BlockPos> wired = task == null ? java.util.List.of()
                : com.alvidor.work.WorkItems.containers(task.input("from"));
        // Any wired chest replaces the territory fallback entirely, even when those chests are
        // unloaded or empty.
        if (!wired.isEmpty()) return wired;
        java.util.UUID employer = WorkSite.employer(mob);
        if (employer == null) return java.util.List.of();
        java.util.List<BlockPos> served = new java.util.ArrayList<>();
        for (BlockPos p : com.alvidor.territory.TerritoryChestRegistry.get(level).chestsOf(level, employer)) {
            if (com.alvidor.territory.ChestFilters.isUsable(level, p)) served.add(p);
        }
        return served;
    }

    private Map<net.minecraft.world.item.Item, Integer> stock(ServerLevel level) {
        var out = new java.util.HashMap<net.minecraft.world.item.Item, Integer>();
        addAll(out, mob.getPersonalInventory());
        for (BlockPos p : sources(level)) {
            if (!com.alvidor.util.LoadedChunks.block(level, p)) continue;
            Container c = Containers.loaded(level, p);
            if (c != null) addAll(out, c);
        }
        return out;
    }

    private static void addAll(Map<net.minecraft.world.item.Item, Integer> m, Container c) {
        for (int i = 0; i < c.m_6643_(); i++) {
            var st = c.m_8020_(i);
            if (!st.m_41619_()) m.merge(st.m_41720_(), st.m_41613_(), Integer::sum);
        }
    }

    @Nullable
    private BlockPos chestWith(ServerLevel level, net.minecraft.world.item.Item it) {
        BlockPos best = null;
        double bestSq = Double.MAX_VALUE;
        // Nearest loaded source chest that holds the item.
        for (BlockPos p : sources(level)) {
            if (!com.alvidor.util.LoadedChunks.block(level, p)) continue;
            Container c = Containers.loaded(level, p);
            if (c == null || count(c, it) <= 0) continue;
            double d = mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
            if (d < bestSq) { bestSq = d; best = p; }
        }
        return best;
    }

    private static int count(Container c, net.minecraft.world.item.Item it) {
        int n = 0;
        for (int i = 0; i < c.m_6643_(); i++) {
            if (c.m_8020_(i).m_41720_() == it) n += c.m_8020_(i).m_41613_();
        }
        return n;
    }

    /**
     * Removes at most qty. When fewer are present it removes what there is, so callers check count
     * first.
     */
    private static void remove(Container c, net.minecraft.world.item.Item it, int qty) {
        int need = qty;
        for (int i = 0; i < c.m_6643_() && need > 0; i++) {
            var st = c.m_8020_(i);
            if (st.m_41720_() != it) continue;
            int k = Math.min(need, st.m_41613_());
            st.m_41774_(k);
            need -= k;
        }
    }

}
