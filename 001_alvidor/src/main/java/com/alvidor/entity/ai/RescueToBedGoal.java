/*
 * Drives a mob to find a downed, wounded ally within 12 blocks, walk to it, pick it up through
 * CarrySystem, carry it to a free med bed within BED_SEARCH_R blocks and drop it there. m_8036_
 * either resumes a carry this goal started, searching for a bed around the carried entity, or
 * after its cooldown scans for the nearest eligible patient. m_8037_ then runs two phases,
 * reach-and-pick-up and carry-to-bed, and decides each tick which one applies by checking whether
 * this mob is the patient's carrier. The fields patient, bedPos, lastDist and noProgress are
 * shared by the start check, the tick and the stop handler.
 */
package com.alvidor.entity.ai;

import com.alvidor.block.MedBedBlock;
import com.alvidor.combat.FirstAid;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * When a KO'd ally lies nearby, pick them up and carry them to the nearest
 * free med bed. Bounded by a cooldown and a progress watchdog so the goal
 * cannot get stuck.
 */
public class RescueToBedGoal extends Goal {

    /**
     * Radius given to MedBedBlock.findFreeBed, both when resuming a carry and when choosing a new
     * patient.
     */
    private static final int BED_SEARCH_R = 20;
    /**
     * Counts ticks in which the squared distance fails to drop by more than 1 below the best seen
     * so far; either phase gives up once the count passes 300.
     */
    private static final int STUCK_TIMEOUT = 300; // ~15 s without progress = hard bail

    private final KenshiMobBase mob;
    @Nullable private LivingEntity patient;
    @Nullable private BlockPos bedPos;
    /**
     * Delay before the first patient scan; it counts down once per m_8036_ call, is set to 100
     * after each scan and is raised to at least 100 when the goal stops.
     */
    private int cooldown = 200;
    /**
     * Ticks until the next locomotion request; after a request it is set to 10, so with the
     * post-decrement check a new request goes out every 11 ticks while moving.
     */
    private int repath;
    /**
     * Best squared distance seen in the current phase, paired with noProgress; both reset on start
     * and after pick-up so the bed phase measures its own progress.
     */
    private double lastDist = Double.MAX_VALUE;
    private int noProgress = 0;

    public RescueToBedGoal(KenshiMobBase mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /**
     * Accepts only another living KenshiMobBase that is down, has no carrier (negative carrier
     * id), is not already resting on a med bed and passes isAlly.
     */
    private boolean isKoAlly(LivingEntity e) {
        if (e == mob) return false;
        if (!(e instanceof KenshiMobBase o) || !o.m_6084_() || !o.isDown() || o.getCarrierId() >= 0) return false;
        // Already resting on a bed: nothing to do; and don't rescue the enemy.
        if (MedBedBlock.restingOn(o)) return false;
        return isAlly(o);
    }

    /**
     * Squad match is checked first, then shared owner, then faction ids compared with ==; the
     * isPresent guards stop two mobs with no squad or no owner from matching through two equal
     * empty Optionals.
     */
    private boolean isAlly(KenshiMobBase o) {
        if (mob.getSquadId().isPresent() && mob.getSquadId().equals(o.getSquadId())) return true;
        if (mob.getOwnerUUID().isPresent() && mob.getOwnerUUID().equals(o.getOwnerUUID())) return true;
        return o.getFactionId() == mob.getFactionId();
    }

    /**
     * Returns a carried entity only when the carry was started by this goal, preferring the
     * carried player when a player id is set.
     */
    @Nullable private LivingEntity alreadyCarried() {
        if (!mob.isGoalCarrying()) return null;
        if (mob.getCarriedPlayerId() != null) return com.alvidor.carry.CarrySystem.carriedPlayer(mob);
        return com.alvidor.carry.CarrySystem.carried(mob);
    }

    /**
     * Releases the patient through the CarrySystem call that fits its type, then clears the
     * goal-carry flag and both target fields, so m_8045_ fails at its next check.
     */
    private void putDown(LivingEntity who) {
        if (who instanceof net.minecraft.server.level.ServerPlayer) {
            com.alvidor.carry.CarrySystem.releasePlayer(mob);
        } else if (who instanceof KenshiMobBase kmb) {
            com.alvidor.carry.CarrySystem.clear(kmb);
        }
        mob.setGoalCarrying(false);
        patient = null;
        bedPos = null;
    }

    @Override public boolean m_8036_() {
        if (mob.isDown() || mob.isInDialog()) return false;

        // Already carrying a patient: keep them and go find them a bed.
        LivingEntity already = alreadyCarried();
        // A carry that outlived a goal reshuffle is resumed here without waiting for the cooldown.
        if (already != null) {
            if (mob.m_5448_() != null) return false; // not while fighting
            BlockPos bed = MedBedBlock.findFreeBed((ServerLevel) mob.m_9236_(), already.m_20183_(), BED_SEARCH_R);
            if (bed == null) { putDown(already); return false; } // no bed left: safe drop, not wedge
            patient = already;
            bedPos = bed;
            return true;
        }

        // The cooldown runs before every other check, so a scan happens only on the call after it
        // reaches zero, and then the next 100 calls are skipped whatever the scan finds.
        if (cooldown > 0) { cooldown--; return false; }
        cooldown = 100;
        if (mob.m_5448_() != null) return false;
        if (mob.m_21188_() != null && mob.f_19797_ - mob.m_21213_() < 100) return false; // busy surviving
        if (com.alvidor.carry.CarrySystem.isBusy(mob)) return false;
        LivingEntity best = null;
        double bd = Double.MAX_VALUE;
        // Collects living entities with wounds in the mob's box grown by 12 blocks, then keeps the
        // one closest by squared distance that passes isKoAlly.
        for (LivingEntity e : mob.m_9236_().m_6443_(LivingEntity.class, mob.m_20191_().m_82400_(12),
                le -> le.m_6084_() && FirstAid.hasWounds(le))) {
            if (!isKoAlly(e)) continue;
            double d = mob.m_20280_(e);
            if (d < bd) { bd = d; best = e; }
        }
        if (best == null) return false;
        // With no free bed near the patient there is no rescue; the cooldown already set above
        // keeps this from retrying every tick.
        bedPos = MedBedBlock.findFreeBed((ServerLevel) mob.m_9236_(), best.m_20183_(), BED_SEARCH_R);
        if (bedPos == null) return false;
        patient = best;
        return true;
    }

    @Override public boolean m_8045_() {
        if (patient == null || !patient.m_6084_() || bedPos == null || mob.isDown()) return false;
        // Carrying means the patient is a player whose UUID matches the carried player id, or a
        // KenshiMobBase whose carrier id equals this mob's id.
        boolean carrying = (patient instanceof net.minecraft.server.level.ServerPlayer sp && sp.m_20148_().equals(mob.getCarriedPlayerId()))
                || (patient instanceof KenshiMobBase kmb && kmb.getCarrierId() == mob.m_19879_());
        if (carrying) return mob.m_5448_() == null; // stay out of the fight
        // Before pick-up the goal also ends when the patient is 30 blocks or more away (squared
        // distance 900).
        return mob.m_5448_() == null && mob.m_20280_(patient) < 30 * 30;
    }

    @Override public boolean m_183429_() {
        return true;
    }

    /**
     * Resets only the movement bookkeeping; patient and bedPos were set by m_8036_ and must
     * survive into the first tick.
     */
    @Override public void m_8056_() {
        repath = 0;
        noProgress = 0;
        lastDist = Double.MAX_VALUE;
    }

    /**
     * Stops movement and clears the targets but leaves any carry in place, which is what lets
     * m_8036_ resume it through alreadyCarried.
     */
    @Override public void m_8041_() {
        mob.locomotion.hold();
        patient = null;
        bedPos = null;
        if (cooldown < 100) cooldown = 100;
    }

    @Override public void m_8037_() {
        if (patient == null || bedPos == null) return;
        boolean carrying = (patient instanceof net.minecraft.server.level.ServerPlayer sp && sp.m_20148_().equals(mob.getCarriedPlayerId()))
                || (patient instanceof KenshiMobBase kmb && kmb.getCarrierId() == mob.m_19879_());
        if (carrying) mob.carryGoalTick = mob.f_19797_; // refresh the carry timestamp every tick

        if (!carrying) {
            // Step 1: reach and pick up.
            mob.m_21563_().m_24960_(patient, 30f, 30f);
            double dp = mob.m_20280_(patient);
            // A squared distance above 4 means more than 2 blocks away, so the mob walks instead
            // of picking up.
            if (dp > 4) {
                // Giving up here only nulls patient, which ends the goal at the next m_8045_
                // check; nothing is carried yet, so nothing needs releasing.
                if (dp < lastDist - 1) { lastDist = dp; noProgress = 0; } else if (++noProgress > STUCK_TIMEOUT) { patient = null; return; }
                if (repath-- <= 0) {
                    repath = 10;
                    mob.locomotion.request(new MoveIntent(patient.m_20182_(), Urgency.COMBAT, 1.05).withSteering(false));
                }
                return;
            }
            // Players and KenshiMobBase use different CarrySystem pick-up calls; any other entity
            // type gives false and the patient is abandoned.
            boolean ok = (patient instanceof net.minecraft.server.level.ServerPlayer sp)
                    ? com.alvidor.carry.CarrySystem.pickUpPlayer(mob, sp)
                    : (patient instanceof KenshiMobBase kmb && com.alvidor.carry.CarrySystem.pickUp(mob, kmb));
            if (!ok) { patient = null; return; }
            mob.setGoalCarrying(true);
            mob.carryGoalTick = mob.f_19797_; // grace: survive the next goal reshuffle
            mob.say(net.minecraft.network.chat.Component.m_237115_("alvidor.speech.rescue.carry"));
            // Reset so the bed phase measures progress from its own first distance rather than the
            // final distance to the patient.
            noProgress = 0;
            lastDist = Double.MAX_VALUE;
            return;
        }

        // Step 2: carry to the bed.
        double d = mob.m_20275_(bedPos.m_123341_() + 0.5, bedPos.m_123342_(), bedPos.m_123343_() + 0.5);
        if (d > 5) {
            // Stuck while carrying puts the patient down where the mob stands instead of holding
            // the carry.
            if (d < lastDist - 1) { lastDist = d; noProgress = 0; } else if (++noProgress > STUCK_TIMEOUT) { putDown(patient); return; }
            if (repath-- <= 0) {
                repath = 10;
                mob.locomotion.request(new MoveIntent(new Vec3(bedPos.m_123341_() + 0.5, bedPos.m_123342_(), bedPos.m_123343_() + 0.5), Urgency.COMBAT, 1.05).withSteering(false));
            }
            return;
        }
        // Arrived: drop onto the bed.
        net.minecraft.server.level.ServerLevel sl = (net.minecraft.server.level.ServerLevel) mob.m_9236_();
        // The carry is released before the patient is moved onto the bed centre, 0.3 above the
        // block for a player, who also gets a status message, and 0.35 above it for a mob.
        if (patient instanceof net.minecraft.server.level.ServerPlayer sp) {
            com.alvidor.carry.CarrySystem.releasePlayer(mob);
            sp.m_6021_(bedPos.m_123341_() + 0.5, bedPos.m_123342_() + 0.3, bedPos.m_123343_() + 0.5);
            sp.m_5661_(net.minecraft.network.chat.Component.m_237115_("alvidor.msg.bed.rescued"), true);
        } else if (patient instanceof KenshiMobBase kmb) {
            com.alvidor.carry.CarrySystem.clear(kmb);
            kmb.m_6021_(bedPos.m_123341_() + 0.5, bedPos.m_123342_() + 0.35, bedPos.m_123343_() + 0.5);
        }
        // Only patient is cleared here; the null patient ends the goal at the next m_8045_ check,
        // and m_8041_ then clears bedPos.
        mob.setGoalCarrying(false);
        patient = null;
    }
}
