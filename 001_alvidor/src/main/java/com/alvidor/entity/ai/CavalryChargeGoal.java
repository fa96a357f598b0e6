/*
 * A rider mounted on a horse cycles through three phases, all driven through the horse's
 * navigation. The goal starts in CHARGE. It moves to PASSING once the target is within 4.5 blocks,
 * then to REGROUP after 30 ticks or on reaching the pass point. It returns to CHARGE when it
 * reaches the regroup point or the target is more than 11.25 blocks away. The charge vector fixed
 * at the start of a pass also aims the regroup. hitThisPass limits each entity to one sweep hit
 * per pass. Every lifecycle method first requires the horse from getHorse.
 */
package com.alvidor.entity.ai;

import com.alvidor.entity.CavalryEntity;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.SquadOrder;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Mounted charge/pass/regroup loop for a rider on a horse.
 *
 * CHARGE  — gallop at the target (speed 1.9).
 * PASSING — drive the horse to a point 14 blocks from the target, sweep-attacking
 *           everything in reach on the way.
 * REGROUP — ride to a point 12 blocks along the charge vector plus a sideways offset.
 * The goal does not run while the rider's squad holds position (SquadOrder.MovementMode.HOLD).
 */
public final class CavalryChargeGoal<T extends CavalryEntity> extends Goal {

    /**
     * Speed multipliers passed to the horse's navigation, not to the rider.
     */
    private static final double CHARGE_SPEED   = 1.90;
    private static final double REGROUP_SPEED  = 1.40;
    /**
     * Compared with the plain (non-squared) distance from m_20270_ in tickCharge.
     */
    private static final double ENGAGE_DIST    = 4.5;
    private static final double PASS_DIST      = 14.0;
    private static final double REGROUP_DIST   = 12.0;
    /**
     * Upper bound on a pass. The pass can end sooner when the rider comes within 3 blocks of the
     * pass point.
     */
    private static final int    PASS_TICKS     = 30;
    private static final int    SWEEP_CD       = 14;
    /**
     * Added to the rider's width to get the horizontal reach of the sweep box.
     */
    private static final double SWEEP_RANGE    = 2.4;

    private final T mob;

    private enum Phase { CHARGE, PASSING, REGROUP }
    private Phase phase = Phase.CHARGE;

    private Vec3  passTarget   = null;
    private Vec3  regroupPt    = null;
    private int   passTicks    = 0;
    private int   sweepCd      = 0;
    /**
     * The default (1, 0) is used when REGROUP starts before any pass, such as when the target is
     * lost during CHARGE.
     */
    private double chargeVecX  = 1.0, chargeVecZ = 0.0;
    /**
     * Entity ids already struck in the current pass; cleared at each enterPassing.
     */
    private final Set<Integer> hitThisPass = new HashSet<>();

    public CavalryChargeGoal(T mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (getHorse() == null) return false;
        if (mob.isKnockedOut() || mob.isCrawling()) return false;
        if (isHoldMode()) return false;
        LivingEntity t = mob.m_5448_();
        return t != null && t.m_6084_();
    }

    @Override
    public boolean m_8045_() {
        if (getHorse() == null) return false;
        if (mob.isKnockedOut() || mob.isCrawling()) return false;
        if (isHoldMode()) return false;
        // a regroup runs to its end even without a target
        if (phase == Phase.REGROUP) return regroupPt != null;
        LivingEntity t = mob.m_5448_();
        return t != null && t.m_6084_();
    }

    @Override
    public void m_8056_() {
        phase = Phase.CHARGE;
        regroupPt = null;
        passTarget = null;
        sweepCd = 0;
        passTicks = 0;
    }

    @Override
    public void m_8041_() {
        // Reset here as well as in the start step, so a stopped goal never keeps a half-finished
        // pass or regroup phase.
        phase = Phase.CHARGE;
        AbstractHorse h = getHorse();
        if (h != null) {
            h.m_21573_().m_26573_();
            h.m_6858_(false);
        }
        mob.m_6858_(false);
    }

    @Override
    public void m_8037_() {
        AbstractHorse horse = getHorse();
        if (horse == null) return;
        // Decremented every tick in every phase, so a cooldown set at the pass start keeps
        // counting down.
        if (sweepCd > 0) sweepCd--;

        switch (phase) {
            case CHARGE  -> tickCharge(horse);
            case PASSING -> tickPassing(horse);
            case REGROUP -> tickRegroup(horse);
        }
    }

    private void tickCharge(AbstractHorse horse) {
        LivingEntity target = mob.m_5448_();
        // Losing the target mid-charge regroups along the last charge vector.
        if (target == null) { enterRegroup(horse); return; }

        mob.m_21563_().m_24946_(target.m_20185_(), target.m_20188_(), target.m_20189_());
        // Re-issued every tick so the horse follows the target's current position.
        horse.m_21573_().m_26519_(target.m_20185_(), target.m_20186_(), target.m_20189_(), CHARGE_SPEED);
        horse.m_6858_(true);
        mob.m_6858_(true);

        // Close enough: start the pass.
        if (mob.m_20270_(target) <= ENGAGE_DIST) {
            enterPassing(horse, target);
        }
    }

    private void enterPassing(AbstractHorse horse, LivingEntity target) {
        phase = Phase.PASSING;
        passTicks = PASS_TICKS;
        hitThisPass.clear();
        // Unit vector from mob to target; the pass point lies PASS_DIST from
        // the target along it.
        double dx = target.m_20185_() - mob.m_20185_();
        double dz = target.m_20189_() - mob.m_20189_();
        double len = Math.sqrt(dx * dx + dz * dz);
        // The 0.1 guard avoids dividing by a near-zero length when the rider stands on the target.
        chargeVecX = len > 0.1 ? dx / len : 1.0;
        chargeVecZ = len > 0.1 ? dz / len : 0.0;
        // Example: target at (0, 0) and mob at (3, 4) give length 5, vector (-0.6, -0.8) and pass
        // point (-8.4, -11.2).
        passTarget = new Vec3(
                target.m_20185_() + chargeVecX * PASS_DIST,
                mob.m_20186_(),
                target.m_20189_() + chargeVecZ * PASS_DIST);
        horse.m_21573_().m_26519_(passTarget.f_82479_, passTarget.f_82480_,
                passTarget.f_82481_, CHARGE_SPEED);
        horse.m_6858_(true);
        mob.m_6858_(true);
        // First sweep on contact.
        sweepAttack();
        sweepCd = SWEEP_CD;
    }

    private void tickPassing(AbstractHorse horse) {
        passTicks--;
        // With the sweep at entry and a 14-tick cooldown, a 30-tick pass sweeps at entry and again
        // at ticks 14 and 28.
        if (sweepCd == 0) { sweepAttack(); sweepCd = SWEEP_CD; }
        horse.m_6858_(true);
        mob.m_6858_(true);
        // The pass path is issued once in enterPassing; this only checks horizontal arrival within
        // 3 blocks.
        boolean reachedPass = passTarget != null && flatDist(mob.m_20182_(), passTarget) < 3.0;
        if (passTicks <= 0 || reachedPass) {
            enterRegroup(horse);
        }
    }

    private void enterRegroup(AbstractHorse horse) {
        phase = Phase.REGROUP;
        horse.m_6858_(false);
        mob.m_6858_(false);
        // Regroup point: REGROUP_DIST along the charge vector plus a sideways offset.
        double sideX = -chargeVecZ, sideZ = chargeVecX;
        // Measured from the rider's position at this moment, not from the target.
        regroupPt = new Vec3(
                mob.m_20185_() + chargeVecX * REGROUP_DIST + sideX * REGROUP_DIST * 0.6,
                mob.m_20186_(),
                mob.m_20189_() + chargeVecZ * REGROUP_DIST + sideZ * REGROUP_DIST * 0.6);
    }

    private void tickRegroup(AbstractHorse horse) {
        if (regroupPt == null) { phase = Phase.CHARGE; return; }
        // The path uses the rider's current Y rather than the stored one.
        horse.m_21573_().m_26519_(regroupPt.f_82479_, mob.m_20186_(), regroupPt.f_82481_, REGROUP_SPEED);
        if (flatDist(mob.m_20182_(), regroupPt) < 3.0) {
            regroupPt = null;
            phase = Phase.CHARGE;
            return;
        }
        LivingEntity target = mob.m_5448_();
        // A target still close does not cut the regroup short; only one beyond 11.25 blocks starts
        // a fresh charge at once.
        if (target != null && target.m_6084_() && mob.m_20270_(target) > 11.25) {
            regroupPt = null;
            phase = Phase.CHARGE;
        }
    }

    private void sweepAttack() {
        // The box grows by r horizontally and 0.8 vertically around the rider's bounding box.
        double r = SWEEP_RANGE + mob.m_20205_();
        AABB box = mob.m_20191_().m_82377_(r, 0.8, r);
        // Excludes the rider, its own mount, dead entities, those rejected by m_6779_, and any
        // already hit this pass.
        List<LivingEntity> hits = mob.m_9236_().m_6443_(LivingEntity.class, box,
                e1 -> e1 != mob
                        && e1 != mob.m_20202_()
                        && e1.m_6084_()
                        && mob.m_6779_(e1)
                        && !hitThisPass.contains(e1.m_19879_()));
        Vec3 vel = mob.m_20184_();
        for (LivingEntity e : hits) {
            hitThisPass.add(e.m_19879_());
            mob.m_7327_(e);
            // The push follows the sign of the rider's velocity on each axis. For velocity (0.5,
            // 0, -0.2), the push is (0.9, 0.25, -0.9); a zero axis falls back to 0.3 times the
            // offset from the rider.
            double pushX = vel.f_82479_ != 0 ? Math.signum(vel.f_82479_) * 0.9 : (e.m_20185_() - mob.m_20185_()) * 0.3;
            double pushZ = vel.f_82481_ != 0 ? Math.signum(vel.f_82481_) * 0.9 : (e.m_20189_() - mob.m_20189_()) * 0.3;
            e.m_5997_(pushX, 0.25, pushZ);
        }
    }

    private boolean isHoldMode() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
        // A missing owner, squad id or squad, or a folded squad, all count as not holding.
        return mob.getOwnerUUID()
                .flatMap(owner -> mob.getSquadId().map(sqId -> PlayerSquadData.get(sl).findSquad(owner, sqId)))
                .map(squad -> !squad.isFolded() && squad.getOrder().getMovementMode() == SquadOrder.MovementMode.HOLD)
                .orElse(false);
    }

    private AbstractHorse getHorse() {
        return mob.m_20202_() instanceof AbstractHorse h ? h : null;
    }

    /**
     * Horizontal distance only; Y is ignored so height differences don't block arrival.
     */
    private static double flatDist(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_, dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
