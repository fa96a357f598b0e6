package com.alvidor.entity.ai;

import com.alvidor.block.door.KenshiDoorBlock;
import com.alvidor.entity.KenshiMobBase;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * 들고 있는 몸·플레이어를 호송 우리까지 옮기고, 체포 대상에게 다가가 집어 드는 Goal.
 *
 * - MOVE 플래그를 쥐고 이동을 이 Goal만 맡는다. 동작 중에는 추적 거리를 늘려 둔다.
 * - 목적지는 {@code escortCagePos}이고, 입구({@code escortDoorPos})가 알려져 있으면 먼저 그리로 간다.
 *   가는 길의 Kenshi 문은 연다.
 * - 우리가 없으면 제자리에 머물다 IDLE_DROP_TICKS가 지나면 짐을 내려놓는다.
 */
public class CarryLockGoal extends Goal {

    /**
     * Follow range bounds how far vanilla pathfinding searches. It is raised so a distant cage can
     * be reached.
     */
    private static final double ESCORT_FOLLOW_RANGE = 320.0;
    private final KenshiMobBase mob;
    private int scanCooldown;
    /**
     * -1 means nothing is saved. m_8041_ restores the range only when a value was stored.
     */
    private double savedFollowRange = -1;

    public CarryLockGoal(KenshiMobBase mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public void m_8056_() {
        AttributeInstance fr = mob.m_21051_(Attributes.f_22277_);
        if (fr != null) {
            // The current base value is kept so it can be restored when the goal stops.
            savedFollowRange = fr.m_22115_();
            fr.m_22100_(ESCORT_FOLLOW_RANGE);
        }
    }

    @Override
    public void m_8041_() {
        AttributeInstance fr = mob.m_21051_(Attributes.f_22277_);
        if (fr != null && savedFollowRange >= 0) fr.m_22100_(savedFollowRange);
        savedFollowRange = -1;
        mob.m_6858_(false);
        mob.m_21573_().m_26573_();
    }

    /**
     * 플레이어를 들고 있으면 바로 true. 들고 있는 몸은 10틱마다 한 번만 확인한다.
     */
    private boolean carryingSomething() {
        if (mob.getCarriedPlayerId() != null) return true;
        // scanCooldown starts at 0, so the first call scans at once. After that, the carried body
        // is looked up on one call in ten. The player check runs on every call.
        if (--scanCooldown > 0) return false;
        scanCooldown = 10;
        return com.alvidor.carry.CarrySystem.carried(mob) != null;
    }

    @Override
    public boolean m_8036_() {
        return !mob.isDown() && !mob.isGoalCarrying() && (carryingSomething() || mob.arrestTargetId >= 0);
    }

    @Override
    public boolean m_8045_() {
        // Unlike m_8036_, this checks the carried body on every call, without the cooldown.
        return !mob.isDown() && !mob.isGoalCarrying() && (mob.getCarriedPlayerId() != null
                || com.alvidor.carry.CarrySystem.carried(mob) != null
                || mob.arrestTargetId >= 0);
    }

    /**
     * repath starts at 0, so the first tick issues a move at once.
     */
    private int repath = 0;
    private int idleTicks = 0;
    private Vec3 idleFrom = Vec3.f_82478_;
    /** 우리 없이 제자리에 이만큼 머물면 짐을 내려놓는다. 내려놓은 대상은 같은 시간 동안 우리행에서 빠진다. */
    private static final int IDLE_DROP_TICKS = 200;

    /** 들고 있던 플레이어와 몸을 그 자리에 내려놓고, 잠시 우리행 대상에서 빼 둔다. */
    private void dropBurden() {
        idleTicks = 0;
        // The no-cage window has the same length as the idle wait, 200 ticks.
        long until = mob.m_9236_().m_46467_() + IDLE_DROP_TICKS;
        net.minecraft.server.level.ServerPlayer player = com.alvidor.carry.CarrySystem.carriedPlayer(mob);
        if (player != null) {
            player.getPersistentData().m_128356_("alvidor_no_cage_until", until);
            com.alvidor.carry.CarrySystem.releasePlayer(mob);
        }

        com.alvidor.entity.KenshiMobBase body = com.alvidor.carry.CarrySystem.carried(mob);
        if (body != null) {
            body.getPersistentData().m_128356_("alvidor_no_cage_until", until);
            com.alvidor.carry.CarrySystem.putDown(mob, body);
        }
    }

    @Override
    public void m_8037_() {
        // 아직 아무것도 들지 않았고 체포 대상이 있으면 먼저 다가가 집는다.
        if (mob.getCarriedPlayerId() == null
                && com.alvidor.carry.CarrySystem.carried(mob) == null
                && mob.arrestTargetId >= 0) {
            approachAndPickup();
            return;
        }

        BlockPos cage = mob.escortCagePos;
        if (cage == null) {
            // Moving more than 1 block (squared distance > 1) restarts the idle count. Staying
            // within that radius for 200 ticks drops the load.
            mob.m_6858_(false);
            // 우리가 없으면 제자리에 머물고, 오래 움직이지 않으면 짐을 내려놓는다.
            if (mob.m_20238_(idleFrom) > 1.0) { idleFrom = mob.m_20182_(); idleTicks = 0; }
            else if (++idleTicks >= IDLE_DROP_TICKS) dropBurden();
            return;
        }
        // While a cage is known, the mob never drops its load for idling.
        idleTicks = 0;
        openKenshiDoorsAhead();
        mob.m_6858_(true);
        // 입구가 알려졌고 아직 가까워지지 않았으면 문으로, 아니면 우리로 걸어간다.
        BlockPos door = mob.escortDoorPos;
        BlockPos goal = cage;
        // 4 is 2 blocks squared. Once the mob is within 2 blocks of the door, it heads for the
        // cage. If it drifts back beyond 2 blocks, the goal switches back to the door.
        if (door != null && mob.m_20275_(door.m_123341_() + 0.5, door.m_123342_(), door.m_123343_() + 0.5) > 4) {
            goal = door;
        }
        // A new path is issued every 8 ticks instead of every tick.
        if (--repath <= 0) {
            repath = 8;
            com.alvidor.entity.ai.locomotion.MobLocomotion.move(mob,
                    new com.alvidor.entity.ai.locomotion.MoveIntent(net.minecraft.world.phys.Vec3.m_82539_(goal),
                            com.alvidor.entity.ai.locomotion.Urgency.COMBAT, 1.35).withSteering(false));
        }
        // When navigation has nothing left to do, the move control is steered straight at the goal
        // block's centre.
        if (mob.m_21573_().m_26571_()) {
            mob.m_21566_().m_6849_(goal.m_123341_() + 0.5, goal.m_123342_(), goal.m_123343_() + 0.5, 1.35);
        }
    }

    /** 체포 대상에게 다가가, 닿으면 들어 올린다. 대상이 없거나 누워 있지 않으면 포기한다. */
    private void approachAndPickup() {
        if (!(mob.m_9236_() instanceof net.minecraft.server.level.ServerLevel sl)) return;
        Entity tgt = sl.m_6815_(mob.arrestTargetId);
        boolean valid = tgt instanceof LivingEntity body
                && com.alvidor.carry.CarrySystem.lyingFree(body);
        if (!valid) {
            // Clearing the target lets m_8045_ end the goal if nothing is being carried.
            mob.arrestTargetId = -1;
            mob.m_6858_(false);
            return;
        }
        double reach = 4.0; // 4블록 안이면 집는다.
        if (mob.m_20280_(tgt) <= reach * reach) {
            mob.m_21573_().m_26573_();
            boolean ok = com.alvidor.carry.CarrySystem.lift(mob,
                    (net.minecraft.world.entity.LivingEntity) tgt);
            if (ok) { // 들었으면 전투 대상을 비운다.
                mob.m_6710_(null);
                mob.escortSince = 0;
            }
            // The arrest target is cleared whether or not the lift worked, so a failed lift ends
            // the attempt.
            mob.arrestTargetId = -1;
            return;
        }
        openKenshiDoorsAhead();
        mob.m_6858_(true);
        // While chasing an arrest target, the mob re-paths every 6 ticks.
        if (--repath <= 0) {
            repath = 6;
            com.alvidor.entity.ai.locomotion.MobLocomotion.follow(mob, tgt,
                    com.alvidor.entity.ai.locomotion.Urgency.COMBAT, 1.35);
        }
        if (mob.m_21573_().m_26571_()) {
            mob.m_21566_().m_6849_(tgt.m_20185_(), tgt.m_20186_(), tgt.m_20189_(), 1.35);
        }
    }

    /** 주변의 닫힌 Kenshi 문을 연다. */
    private void openKenshiDoorsAhead() {
        if (!(mob.m_9236_() instanceof net.minecraft.server.level.ServerLevel sl)) return;
        BlockPos base = mob.m_20183_();
        // This checks the 3×3 footprint at foot and head height, 18 positions in all.
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                for (int dy = 0; dy <= 1; dy++) {
                    BlockPos p = base.m_7918_(dx, dy, dz);
                    net.minecraft.world.level.block.state.BlockState st = sl.m_8055_(p);
                    if (st.m_60734_() instanceof KenshiDoorBlock kd
                            && !st.m_61143_(KenshiDoorBlock.OPEN)) {
                        kd.mobToggle(sl, p, true);
                    }
                }
    }
}
