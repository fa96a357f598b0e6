package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.squad.SquadAiConfig;
import com.alvidor.territory.ChestFilters;
import com.alvidor.territory.SiegeDamageData;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryData;
import com.alvidor.util.Containers;
import com.alvidor.work.WorkDispatch;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;

import java.util.EnumSet;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Garrison repair. A player-city worker near breaches and cracks walks to the
 * nearest one, spends repair material from its own inventory, and fixes it through
 * {@link SiegeDamageData#fillBreach} / {@link SiegeDamageData#repairCrack}. Material
 * is spent once per target, and when the mob is holding too little it makes the run
 * itself - walks to the nearest stocked chest, takes what it needs, and comes back.
 *
 * <p>Cost is one material per crack and four per breach, charged from the mob's
 * own inventory BEFORE it starts filling - a town that ran out of material does not
 * keep healing its walls for free, and does not keep trying either: no material
 * anywhere in reach means the candidate is skipped, not retried every tick.
 *
 * <p>Breaches are found before cracks - an open hole in the wall is the thing
 * letting people in, a crack is not.
 */
public class GarrisonRepairGoal extends Goal {

    private static final double WALK = 0.9;
    /**
     * Squared distance, so the worker repairs or loots from within 3 blocks of the block centre.
     */
    private static final double REACH_SQR = 9.0;

    /** Crack repair progress passed to repairCrack on each tick in reach. */
    private static final float REPAIR_RATE = 1.2f;

    /**
     * Ticks between target re-checks while working; a re-check can swap to a nearer target or to a
     * breach that appeared meanwhile.
     */
    private static final int RESCAN = 40;
    private static final Item REPAIR_MATERIAL = Items.f_42594_;

    private static final int BREACH_COST = 4;
    private static final int CRACK_COST = 1;

    /** How far a worker scavenges for a stocked chest to refill from. */
    private static final int CHEST_R = 16;

    private final KenshiMobBase mob;

    private @Nullable BlockPos target;
    private boolean targetIsBreach;
    /** The target material was already spent for; null once it is done. */
    private @Nullable BlockPos consumedFor;

    /** Chest the worker is walking to for material; null while on a target. */
    private @Nullable BlockPos chestPos;
    /** True while walking to {@link #chestPos} to refill, false while walking to
     *  {@link #target} to repair. */
    private boolean fetchingMaterial;
    private final ChestVisit chestVisit = new ChestVisit();

    private int rescan = 0;
    private int repath = 0;
    /** Ticks to wait before looking for work again, so a wall that needs nothing
     *  does not cost a full territory scan every tick. */
    private int cooldown = 0;
    private static final int IDLE_RESCAN = 100;

    public GarrisonRepairGoal(KenshiMobBase mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return false;
        if (mob.isDown() || mob.isCrawling()) return false;
        // Only a living combat target blocks repair; a dead one left as target does not.
        if (mob.m_5448_() != null && mob.m_5448_().m_6084_()) return false;
        if (mob.warnTargetId >= 0 || mob.arrestTargetId >= 0) return false;

        // Only city workers repair, and dispatched work outranks a wall.
        if (!SquadAiConfig.isCityWorker(mob, level)) return false;

        UUID owner = mob.getOwnerUUID().orElse(null);
        if (!TerritoryData.get(level).settingsOf(owner).repairEnabled) return false;

        if (WorkDispatch.hasWorkNow(mob, level)) return false;

        // The cooldown only counts down on ticks that pass every check above, so time spent
        // fighting or on dispatched work does not use up the back-off.
        if (--cooldown > 0) return false;

        // Null covers both "nothing to fix" and "nothing to fix it with", and both back off the
        // same way instead of rescanning every tick.
        Located located = locate(mob, level);
        if (located == null) {
            cooldown = IDLE_RESCAN + mob.m_217043_().m_188503_(40);
            return false;
        }
        this.target = located.target();
        this.targetIsBreach = located.targetIsBreach();
        this.chestPos = located.chestPos();
        this.fetchingMaterial = located.fetchingMaterial();
        return true;
    }

    @Override
    public boolean m_8045_() {
        // The goal ends once the target is cleared: on completion, when the target disappears, or
        // when the worker arrives without enough material.
        return target != null || fetchingMaterial;
    }

    @Override
    public void m_8041_() {
        // Runs before chestPos is cleared, because close needs the position of the chest being
        // visited.
        if (mob.m_9236_() instanceof ServerLevel level) chestVisit.close(level, chestPos);
        // A goal interrupted mid-target keeps its paid marker, so resuming the same target is not
        // charged twice.
        if (target == null) consumedFor = null;
        target = null;
        chestPos = null;
        fetchingMaterial = false;
        mob.locomotion.hold();
    }

    @Override
    public void m_8037_() {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return;

        // While fetching, the target is neither walked to nor re-checked.
        if (fetchingMaterial) {
            tickFetchMaterial(level);
            return;
        }

        if (target == null) return;

        // rescan starts at 0 and is reset to 0 after each repair, so the first tick on a new
        // target re-runs the search at once.
        if (--rescan <= 0) {
            rescan = RESCAN;
            Target found = findNearestTarget(mob, level);
            if (found == null) {
                target = null;
                return;
            }
            target = found.pos();
            targetIsBreach = found.isBreach();
        }
        BlockPos pos = target;

        double distSqr = mob.m_20275_(pos.m_123341_() + .5, pos.m_123342_() + .5, pos.m_123343_() + .5);
        if (distSqr > REACH_SQR) {
            // The first request goes out at once; after that the path is re-requested every 20
            // ticks. The counter is shared with the chest walk.
            if (--repath <= 0) {
                repath = 20;
                // The walk goal sits at the block's floor, while reach is measured to its centre.
                mob.locomotion.request(new MoveIntent(new Vec3(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5),
                    Urgency.WORK, WALK).withSteering(false));
            }
            return;
        }

        // Material is paid once per target, before any repair work - a town that has
        // run out of material does not heal its walls for free.
        if (!pos.equals(consumedFor)) {
            // Charged per position: if the re-check swaps to a different target, that target is
            // charged again.
            int cost = targetIsBreach ? BREACH_COST : CRACK_COST;
            // Short at the wall means the target is dropped, not fetched for; the next start runs
            // locate, which can send the worker to a chest.
            if (countItem(mob.getPersonalInventory(), REPAIR_MATERIAL) < cost) {
                target = null;
                return;
            }
            // The count check just above guarantees the full cost is here, so exactly cost items
            // are removed.
            removeItem(mob.getPersonalInventory(), REPAIR_MATERIAL, cost);
            consumedFor = pos;
        }

        mob.locomotion.hold();
        mob.m_21563_().m_24946_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
        mob.m_6674_(InteractionHand.MAIN_HAND);

        SiegeDamageData data = SiegeDamageData.get(level);
        CitySites.City breachCity = Territories.cityAt(level, pos.m_123341_(), pos.m_123343_());
        boolean done = targetIsBreach
            ? breachCity != null
                ? data.fillBreach(level, pos, CityPlan.of(breachCity, level.m_7328_()))
                : data.fillBreach(level, pos)
            : data.repairCrack(level, pos, REPAIR_RATE);
        // A finished target ends the goal; the cooldown then keeps the next start 60 ticks away.
        if (done) {
            target = null;
            consumedFor = null;
            rescan = 0;
            // Short rest before the next target.
            cooldown = POST_REPAIR_COOLDOWN;
        }
    }

    /** Ticks to rest after finishing a repair. */
    private static final int POST_REPAIR_COOLDOWN = 60;

    // ---- cost modelling -----------------------------------------------------------
    /** Walking to a chest to loot repair material, instead of walking to the wall. */
    private void tickFetchMaterial(ServerLevel level) {
        if (chestPos == null || target == null) {
            fetchingMaterial = false;
            return;
        }
        double distSqr = mob.m_20275_(chestPos.m_123341_() + .5, chestPos.m_123342_() + .5, chestPos.m_123343_() + .5);
        if (distSqr > REACH_SQR) {
            if (--repath <= 0) {
                repath = 20;
                mob.locomotion.request(new MoveIntent(
                    new Vec3(chestPos.m_123341_() + 0.5, chestPos.m_123342_(), chestPos.m_123343_() + 0.5),
                    Urgency.WORK, WALK).withSteering(false));
            }
            return;
        }
        mob.locomotion.hold();
        Container container = Containers.loaded(level, chestPos);
        // A vanished chest ends the trip with the target kept, so the worker walks back and the
        // check at the wall decides.
        if (container == null) { fetchingMaterial = false; chestPos = null; return; }

        // Take items only once the chest visit is ready.
        if (!chestVisit.arrive(level, mob, chestPos)) return;

        // Take only what the current target still needs.
        int cost = targetIsBreach ? BREACH_COST : CRACK_COST;
        SimpleContainer inv = mob.getPersonalInventory();
        // Only the shortfall is taken: a breach (cost 4) with 1 already carried takes 3.
        int need = cost - countItem(inv, REPAIR_MATERIAL);
        for (int i = 0; i < container.m_6643_() && need > 0; i++) {
            ItemStack stack = container.m_8020_(i);
            if (stack.m_41720_() == REPAIR_MATERIAL) {
                int take = Math.min(need, stack.m_41613_());
                ItemStack moved = stack.m_41620_(take);
                // When the inventory refuses the stack, its count goes back onto the chest stack,
                // and the loop stops without lowering need.
                if (!ItemTransfer.addStack(inv, moved)) { stack.m_41769_(moved.m_41613_()); break; }
                need -= take;
            }
        }
        // The trip ends even if need is still above zero; the cost check at the wall then drops
        // the target.
        chestVisit.close(level, chestPos);
        chestPos = null;
        fetchingMaterial = false;
    }

    private static int countItem(net.minecraft.world.Container c, Item item) {
        int n = 0;
        for (int i = 0; i < c.m_6643_(); i++) {
            if (c.m_8020_(i).m_41720_() == item) n += c.m_8020_(i).m_41613_();
        }
        return n;
    }

    private static void removeItem(net.minecraft.world.Container c, Item item, int amount) {
        for (int i = 0; i < c.m_6643_() && amount > 0; i++) {
            ItemStack stack = c.m_8020_(i);
            if (stack.m_41720_() == item) {
                int take = Math.min(amount, stack.m_41613_());
                stack.m_41774_(take);
                amount -= take;
            }
        }
    }

    /** The nearest usable chest that holds enough material for this target. */
    private static @Nullable BlockPos findMaterialChest(KenshiMobBase mob, ServerLevel level, int cost) {
        BlockPos at = mob.m_20183_();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        // Scans a 33 x 7 x 33 box around the mob, 7623 positions, only when locate finds the mob
        // short of material.
        for (int dx = -CHEST_R; dx <= CHEST_R; dx++)
        for (int dy = -3; dy <= 3; dy++)
        for (int dz = -CHEST_R; dz <= CHEST_R; dz++) {
            BlockPos p = at.m_7918_(dx, dy, dz);
            Container c = Containers.loaded(level, p);
            if (c == null || !ChestFilters.isUsable(level, p)) continue;
            // The chest must hold the whole cost by itself. Material already carried is not
            // counted, so a chest with 3 is skipped for a breach even if the mob holds 1.
            if (countItem(c, REPAIR_MATERIAL) < cost) continue;
            double d = mob.m_20275_(p.m_123341_() + .5, p.m_123342_() + .5, p.m_123343_() + .5);
            if (d < bestD) { bestD = d; best = p; }
        }
        return best;
    }

    // ---- target discovery ---------------------------------------------------------
    /** A repair target: a breach (an open hole) or a crack (intact but weakened). */
    private record Target(BlockPos pos, boolean isBreach) {}

    /** The nearest repair target inside the owner's own territory, breaches
     *  ranked above cracks. Null when both are empty. */
    private static @Nullable Target findNearestTarget(KenshiMobBase mob, ServerLevel level) {
        UUID owner = mob.getOwnerUUID().orElse(null);
        // An ownerless mob has no territory and so never finds a target.
        if (owner == null) return null;
        BlockPos beacon = TerritoryData.get(level).beaconOf(owner);
        if (beacon == null) return null;
        int r = Territories.beaconRadius(level, owner);

        SiegeDamageData data = SiegeDamageData.get(level);
        BlockPos breach = data.nearestBreach(mob.m_20183_(), r, p -> inTerritory(level, owner, beacon, r, p));
        if (breach != null) return new Target(breach, true);
        // Cracks are only searched when no breach is in range.
        BlockPos crack = data.nearestCrack(mob.m_20183_(), r, p -> inTerritory(level, owner, beacon, r, p));
        if (crack != null) return new Target(crack, false);
        return null;
    }

    /** The full target decision: chosen spot + whether we go straight to repairing or
     *  fetch material first. Null when there's nothing to fix or nowhere to get material from. */
    private record Located(BlockPos target, boolean targetIsBreach, @Nullable BlockPos chestPos, boolean fetchingMaterial) {}

    /** Pick where to repair and whether to fetch its material first. */
    private static @Nullable Located locate(KenshiMobBase mob, ServerLevel level) {
        Target found = findNearestTarget(mob, level);
        if (found == null) return null;
        int cost = found.isBreach() ? BREACH_COST : CRACK_COST;
        if (countItem(mob.getPersonalInventory(), REPAIR_MATERIAL) >= cost) {
            return new Located(found.pos(), found.isBreach(), null, false);
        }
        BlockPos chest = findMaterialChest(mob, level, cost);
        if (chest == null) return null;
        return new Located(found.pos(), found.isBreach(), chest, true);
    }

    private static boolean inTerritory(ServerLevel level, UUID owner, BlockPos beacon, int r, BlockPos pos) {
        // The square test against the beacon radius runs before the ownership lookup. A spot
        // inside the square but owned by someone else is still rejected.
        if (Math.abs(pos.m_123341_() - beacon.m_123341_()) > r) return false;
        if (Math.abs(pos.m_123343_() - beacon.m_123343_()) > r) return false;
        return owner.equals(Territories.beaconOwnerAt(level, pos.m_123341_(), pos.m_123343_()));
    }
}
