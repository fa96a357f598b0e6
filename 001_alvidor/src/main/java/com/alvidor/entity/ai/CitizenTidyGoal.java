package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.util.Containers;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Citizens carrying more than a couple of stacks in their personal inventory walk to the
 * nearest container with a free slot and deposit the surplus there, one stack per tick.
 * If no container is found or reached for a while, the goal stays quiet for {@link #NO_CHEST_COOLDOWN} ticks.
 */
public class CitizenTidyGoal extends Goal {

    /** Occupied slots a citizen may keep before the rest counts as surplus. */
    private static final int NORMAL_SLOTS = 2;
    /**
     * Squared reach, compared with a squared distance: 2.5 blocks gives 6.25.
     */
    private static final double REACH_SQ = 2.5D * 2.5D;
    /** Horizontal search radius for a container. */
    private static final int CHEST_R = 10;
    /** Consecutive chest-less scans before this mob gives up looking for a while. */
    private static final int NO_CHEST_GIVEUP = 100;
    /** How long the goal stays idle after giving up. */
    private static final long NO_CHEST_COOLDOWN = 200L;

    private final KenshiMobBase mob;
    private @Nullable BlockPos chestPos;
    /**
     * Starts at 100, so a new goal skips its first 100 checks before it ever looks at the
     * inventory.
     */
    private int cooldown = 100;
    private int repath;
    private int noChestTicks = 0;
    /** Closest squared distance to the pinned container so far on this trip. */
    private double bestDistance;
    /** Consecutive walking ticks without getting closer to the pinned container. */
    private int stuckTicks;
    /**
     * Game time before which both the start and continue checks fail. It is set after
     * NO_CHEST_GIVEUP failed scans in a row, or NO_CHEST_GIVEUP walking ticks without progress.
     */
    private long retryAt = 0L;

    public CitizenTidyGoal(KenshiMobBase mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    private boolean hasExcess() {
        return hasExcess(mob);
    }

    /**
     * More than the normal slots occupied = there is surplus to put away.
     */
    public static boolean hasExcess(KenshiMobBase mob) {
        SimpleContainer inv = mob.getPersonalInventory();
        int filled = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (!inv.m_8020_(i).m_41619_()) {
                filled++;
            }
        }
        // Counts occupied slots, not items. One full stack is no surplus, but three single items
        // in three slots are.
        return filled > NORMAL_SLOTS;
    }

    @Override
    public boolean m_8036_() {
        // The countdown only runs while this check is polled. After it expires, one full check
        // runs and the countdown is reset, so at most one real evaluation happens per 101 calls.
        if (cooldown > 0) {
            cooldown--;
            return false;
        }
        cooldown = 100; // ~5s between checks even when idle
        if (!mob.isCitizen() || mob.isDown() || mob.isInDialog() || mob.m_5448_() != null) {
            return false;
        }
        if (!(mob.m_9236_() instanceof ServerLevel level) || level.m_46467_() < retryAt) {
            return false;
        }
        return hasExcess();
    }

    @Override
    public boolean m_8045_() {
        // Same conditions as the start check but without the countdown. It re-reads retryAt so
        // that giving up ends the goal at the next check.
        return mob.isCitizen() && !mob.isDown() && !mob.isInDialog() && mob.m_5448_() == null && hasExcess()
                && mob.m_9236_().m_46467_() >= retryAt;
    }

    @Override
    public void m_8056_() {
        // Zero makes the first out-of-reach tick request a path at once.
        repath = 0;
        chestPos = null;
        noChestTicks = 0;
    }

    @Override
    public void m_8041_() {
        mob.locomotion.hold();
        mob.m_20260_(false);
        chestPos = null;
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        // Find (and pin) a chest once per trip instead of rescanning every tick.
        if (chestPos == null) {
            chestPos = findChest();
            if (chestPos == null) {
                // Each failure is a full scan of 21 x 7 x 21 = 3087 positions. After 100 failures
                // in a row the goal pauses for 200 ticks and the counter restarts.
                if (++noChestTicks >= NO_CHEST_GIVEUP) {
                    retryAt = mob.m_9236_().m_46467_() + NO_CHEST_COOLDOWN;
                    noChestTicks = 0;
                }
                return;
            }
            noChestTicks = 0;
            bestDistance = Double.MAX_VALUE;
            stuckTicks = 0;
        }

        double distance = mob.m_20275_(chestPos.m_123341_() + 0.5, chestPos.m_123342_(), chestPos.m_123343_() + 0.5);
        if (distance > REACH_SQ) {
            mob.m_20260_(false);
            // Gives up on this container once the mob has not got any closer for NO_CHEST_GIVEUP ticks.
            if (distance < bestDistance) {
                bestDistance = distance;
                stuckTicks = 0;
            } else if (++stuckTicks >= NO_CHEST_GIVEUP) {
                retryAt = mob.m_9236_().m_46467_() + NO_CHEST_COOLDOWN;
                chestPos = null;
                return;
            }
            // Re-requests movement every 10 ticks while out of reach. The counter only runs down
            // while walking.
            if (--repath <= 0) {
                repath = 10;
                mob.locomotion.request(new MoveIntent(new Vec3(chestPos.m_123341_() + 0.5, chestPos.m_123342_(),
                        chestPos.m_123343_() + 0.5), Urgency.WORK, 1.0).withSteering(false));
            }
            return;
        }

        mob.locomotion.hold();
        mob.m_20260_(true);
        // The container is looked up again each tick because the block may have changed since it
        // was pinned.
        Container cont = Containers.loaded(mob.m_9236_(), chestPos);
        if (cont == null) {
            chestPos = null;
            return; // the container is gone -> rescan next tick
        }
        // One stack per tick, with a swing.
        SimpleContainer inv = mob.getPersonalInventory();
        // Only deposit while there is more than the kept slots.
        int filled = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (!inv.m_8020_(i).m_41619_()) {
                filled++;
            }
        }
        // Slots are recounted each deposit, so the mob stops once it is back to NORMAL_SLOTS
        // occupied slots.
        if (filled <= NORMAL_SLOTS) {
            chestPos = null;
            return;
        }
        // Only the first non-empty slot is tried, so low slots are deposited first. With slots 0,
        // 1 and 2 filled, slot 0 goes and 1 and 2 stay.
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (inv.m_8020_(i).m_41619_()) {
                continue;
            }
            // Only empty container slots are used; stacks are never merged into partial ones.
            for (int s = 0; s < cont.m_6643_(); s++) {
                if (cont.m_8020_(s).m_41619_()) {
                    cont.m_6836_(s, inv.m_8016_(i));
                    mob.m_6674_(InteractionHand.MAIN_HAND); // the put-away swing
                    return;
                }
            }
            break; // chest full — look for another one
        }
        // Reached only through the break, because filled > NORMAL_SLOTS guarantees a non-empty
        // slot. Clearing the pin makes the next tick rescan.
        chestPos = null;
    }

    @Nullable
    private BlockPos findChest() {
        // The first hit in scan order wins (lowest dx, then dy, then dz), searching 3 blocks above
        // and below the mob.
        BlockPos at = mob.m_20183_();
        for (int dx = -CHEST_R; dx <= CHEST_R; dx++) {
            for (int dy = -3; dy <= 3; dy++) {
                for (int dz = -CHEST_R; dz <= CHEST_R; dz++) {
                    BlockPos p = at.m_7918_(dx, dy, dz);
                    Container cont = Containers.loaded(mob.m_9236_(), p);
                    // Only a container with a free slot is worth walking to.
                    if (cont != null && !isFull(cont)) {
                        return p;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A container with no slots counts as full and is never chosen.
     */
    private static boolean isFull(Container c) {
        for (int i = 0; i < c.m_6643_(); i++) {
            if (c.m_8020_(i).m_41619_()) {
                return false;
            }
        }
        return true;
    }
}
