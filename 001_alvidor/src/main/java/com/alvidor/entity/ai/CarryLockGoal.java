package com.alvidor.entity.ai;

import com.alvidor.block.door.KenshiDoorBlock;
import com.alvidor.carry.CarrySystem;
import com.alvidor.entity.KenshiMobBase;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Takes over movement while the mob carries someone or has an arrest target:
 * it walks to the arrest target and picks it up, then escorts the carried body
 * through the escort door to the escort cage, opening closed Kenshi doors on
 * the way. The follow range is raised to ESCORT_FOLLOW_RANGE while the goal
 * runs and restored when it stops.
 */
public class CarryLockGoal extends Goal {

    /** Follow range held while the goal runs. */
    private static final double ESCORT_FOLLOW_RANGE = 320.0;

    private final KenshiMobBase mob;
    private int scanCooldown;
    /**
     * -1 means nothing is saved; stop restores only a value of 0 or more.
     */
    private double savedFollowRange = -1;

    public CarryLockGoal(KenshiMobBase mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    /** Raise the follow range, remembering the previous base value. */
    public void m_8056_() {
        AttributeInstance fr = mob.m_21051_(Attributes.f_22277_);
        if (fr != null) { savedFollowRange = fr.m_22115_(); fr.m_22100_(ESCORT_FOLLOW_RANGE); }
    }

    public void m_8041_() {
        AttributeInstance fr = mob.m_21051_(Attributes.f_22277_);
        if (fr != null && savedFollowRange >= 0) fr.m_22100_(savedFollowRange);
        savedFollowRange = -1;
        mob.m_6858_(false);
        mob.m_21573_().m_26573_();
    }

    /** True if the mob carries a player, or (checked every 10 ticks) any
     *  other carried entity. */
    private boolean carryingSomething() {
        if (mob.getCarriedPlayerId() != null) return true;
        // scanCooldown throttles only the CarrySystem.carried lookup; a carried player is seen on
        // every call. It starts at 0, so the first call scans.
        if (--scanCooldown > 0) return false;
        scanCooldown = 10;
        return CarrySystem.carried(mob) != null;
    }

    @Override
    public boolean m_8036_() {
        return !mob.isDown() && !mob.isGoalCarrying()
                && (carryingSomething() || mob.arrestTargetId >= 0);
    }

    /**
     * Unlike the start check, this calls CarrySystem.carried every time, so the goal stops on the
     * first tick the carry ends.
     */
    @Override
    public boolean m_8045_() {
        // Nothing carried and no arrest target, or the mob went down → stop.
        return !mob.isDown() && !mob.isGoalCarrying()
                && (mob.getCarriedPlayerId() != null || CarrySystem.carried(mob) != null
                    || mob.arrestTargetId >= 0);
    }

    /**
     * Shared by the arrest approach (6 ticks) and the escort (8 ticks). The leftover count carries
     * over when one leg hands off to the other.
     */
    private int repath = 0;

    @Override
    public void m_8037_() {
        // Nothing carried yet but an arrest target: go and fetch it.
        if (mob.getCarriedPlayerId() == null && CarrySystem.carried(mob) == null
                && mob.arrestTargetId >= 0) {
            approachAndPickup();
            return;
        }
        BlockPos cage = mob.escortCagePos;
        // With no escort cage, the goal keeps running while anything is carried but requests no
        // movement.
        if (cage == null) { mob.m_6858_(false); return; }
        openKenshiDoorsAhead();
        mob.m_6858_(true);
        // Head for the escort door until within 2 blocks of it, then for the cage.
        BlockPos door = mob.escortDoorPos;
        BlockPos goal = cage;
        // 4.0 is 2 squared. Only the distance to the door decides, so backing more than 2 blocks
        // away from it sends the mob to the door again.
        if (door != null && mob.m_20275_(door.m_123341_() + 0.5, door.m_123342_(),
                door.m_123343_() + 0.5) > 4.0) goal = door;
        // Re-path every 8 ticks.
        if (--repath <= 0) {
            repath = 8;
            mob.m_21573_().m_26519_(goal.m_123341_() + 0.5, goal.m_123342_(), goal.m_123343_() + 0.5, 1.35);
        }
        // Direct-walk fallback: with no path, walk straight at the goal.
        if (mob.m_21573_().m_26571_())
            mob.m_21566_().m_6849_(goal.m_123341_() + 0.5, goal.m_123342_(), goal.m_123343_() + 0.5, 1.35);
    }

    /** Nothing carried yet: walk to the arrest target and pick it up once
     *  within reach. */
    private void approachAndPickup() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return;
        net.minecraft.world.entity.Entity tgt = sl.m_6815_(mob.arrestTargetId);
        // a downed player, or a downed mob nobody carries yet
        boolean valid = tgt != null && tgt.m_6084_() && (tgt instanceof ServerPlayer p2
                ? CarrySystem.isPlayerDown(p2)
                : tgt instanceof KenshiMobBase km2 && km2.isDown() && km2.getCarrierId() < 0);
        // Clearing the target lets the continue check fail when nothing is carried.
        if (!valid) { mob.arrestTargetId = -1; mob.m_6858_(false); return; }
        // Compared against the squared distance, so the pickup happens within 4 blocks.
        double reach = 4.0;
        if (mob.m_20280_(tgt) <= reach * reach) {
            mob.m_21573_().m_26573_();
            boolean ok = tgt instanceof ServerPlayer p
                    ? com.alvidor.carry.CarrySystem.pickUpPlayer(mob, p)
                    : com.alvidor.carry.CarrySystem.pickUp(mob, (KenshiMobBase) tgt);
            if (ok) { mob.m_6710_(null); mob.escortSince = 0; }
            // A failed pickup is not retried. The goal ends unless something is carried or a new
            // target is set.
            mob.arrestTargetId = -1; // cleared whether or not the pickup worked
            return;
        }
        // Not in reach yet: open doors and path toward the target, re-pathing
        // every 6 ticks.
        openKenshiDoorsAhead();
        mob.m_6858_(true);
        if (--repath <= 0) {
            repath = 6;
            mob.m_21573_().m_5624_(tgt, 1.35);
        }
        // Direct-walk fallback: with no path, walk straight at the target.
        if (mob.m_21573_().m_26571_())
            mob.m_21566_().m_6849_(tgt.m_20185_(), tgt.m_20186_(), tgt.m_20189_(), 1.35);
    }

    /** Open every closed Kenshi door in the 3x3 around the mob at foot and
     *  head level. */
    private void openKenshiDoorsAhead() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return;
        BlockPos base = mob.m_20183_();
        // 18 blocks are read per call, and both the escort and the approach leg call this every
        // tick.
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                for (int dy = 0; dy <= 1; dy++) {
                    BlockPos p = base.m_7918_(dx, dy, dz);
                    BlockState st = sl.m_8055_(p);
                    if (st.m_60734_() instanceof KenshiDoorBlock kd
                            && !st.m_61143_(KenshiDoorBlock.OPEN))
                        kd.mobToggle(sl, p, true);
                }
    }
}
