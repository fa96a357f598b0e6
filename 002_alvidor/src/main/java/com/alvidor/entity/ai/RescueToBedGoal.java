package com.alvidor.entity.ai;

import com.alvidor.block.MedBedBlock;
import com.alvidor.carry.CarrySystem;
import com.alvidor.combat.FirstAid;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.mob.Near;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The final leg of field rescue: a healthy, non-combat Kenshi hauls a knocked-out ally to a free bed.
 * It walks up to the patient, CARRIES them, walks to the bed and lays the patient on it.
 *
 * <p>Scope: KO'd mob allies of the same squad, owner or side. Only patients with wounds are rescued —
 * the {@link FirstAid#hasWounds} gate keeps mobs from hauling someone a bed can do nothing for.
 */
public class RescueToBedGoal extends Goal {

    private static final int BED_SEARCH_R = 20;
    /**
     * The goal ticks every server tick, so 300 ticks is about 15 seconds without progress.
     */
    private static final int STUCK_TIMEOUT = 300; // ticks with no progress before giving up on a leg

    private final KenshiMobBase mob;
    @Nullable
    private LivingEntity patient;   // whoever we're hauling — Player OR KenshiMobBase (see CarrySystem)
    @Nullable
    private BlockPos bedPos;
    /**
     * The first search for a patient happens only after 200 calls; resuming a carry skips this
     * wait.
     */
    private int cooldown = 200;
    private int repath;
    /** Best distance-to-goal so far this leg; reset on (re)start and on progress. Used for stuck detection. */
    private double lastDist = Double.MAX_VALUE;
    /** Ticks since {@link #lastDist} last improved by a real margin — the give-up clock for a leg. */
    private int noProgress = 0;

    public RescueToBedGoal(KenshiMobBase mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /** A KO mob ally (same squad / owner / side) that nobody is carrying yet. */
    private boolean isKoAlly(LivingEntity e) {
        if (e == mob) return false;
        if (!(e instanceof KenshiMobBase o)) return false;
        // A non-negative carrier id means someone already has this mob on their shoulders.
        if (!o.m_6084_() || !o.isDown() || o.getCarrierId() >= 0) return false;
        if (MedBedBlock.restingOn(o)) return false;          // already laid on a med-bed — being healed, not hauled
        return isAlly(o);
    }

    private boolean isAlly(KenshiMobBase o) {
        if (mob.getSquadId().isPresent() && mob.getSquadId().equals(o.getSquadId())) return true;
        if (mob.getOwnerUUID().isPresent() && mob.getOwnerUUID().equals(o.getOwnerUUID())) return true;
        return o.sameSideAs(mob);
    }

    /** The patient already riding this carrier's shoulders (either kind) — resumed instead of re-lifted. */
    @Nullable
    private LivingEntity alreadyCarried() {
        if (!mob.isGoalCarrying()) return null;
        // A carried player is looked up through the player path; anything else goes through the
        // mob path.
        return mob.getCarriedPlayerId() != null ? CarrySystem.carriedPlayer(mob) : CarrySystem.carried(mob);
    }

    /** Put the patient down where we stand and drop the goal flag — so nobody carries a dropee around forever. */
    private void putDown(@Nullable LivingEntity who) {
        if (who != null) CarrySystem.putDown(mob, who);
        mob.setGoalCarrying(false);
        patient = null;
        bedPos = null;
    }

    @Override
    public boolean m_8036_() {
        if (mob.isDown() || mob.isInDialog()) return false;

        // ── RESUME: we're already shouldering someone → go finish the delivery ──
        LivingEntity already = alreadyCarried();
        if (already != null) {
            // not while fighting
            if (mob.m_5448_() != null) return false;
            // The bed is searched around the patient, within 20 blocks.
            BlockPos bed = MedBedBlock.findFreeBed((ServerLevel) mob.m_9236_(), already.m_20183_(), BED_SEARCH_R);
            // Putting the patient down clears the goal flag, so this resume branch doesn't pick
            // them up again.
            if (bed == null) { putDown(already); return false; }   // nowhere to take them → put them down HERE, don't lug them forever
            patient = already;
            bedPos = bed;
            return true;
        }

        // ── FIND: nobody to carry — scan for a nearby KO ally with an open bed ──
        if (cooldown > 0) { cooldown--; return false; }
        cooldown = 100;
        if (mob.m_5448_() != null) return false;                  // busy fighting
        // Hurt within the last 5s: don't start a haul.
        if (mob.m_21188_() != null && mob.f_19797_ - mob.m_21213_() < 100) return false;

        // Starting a second lift while one is in progress is refused here.
        if (CarrySystem.isBusy(mob)) return false;                  // already carrying someone — never start a second lift

        AABB q = mob.m_20191_().m_82400_(12.0);
        LivingEntity[] best = { null };
        double[] bd = { Double.MAX_VALUE };
        // 12 times root 2, plus 2, is about 19 blocks. That reaches the horizontal corners of the
        // 12-block box, and the box test then trims the result.
        Near.living(mob, 12.0 * Math.sqrt(2.0) + 2.0, e -> {
            if (e.m_20191_().m_82381_(q) && isKoAlly(e)) {
                // Only claim a patient who has something to heal — no wounds means no bed benefit.
                if (FirstAid.hasWounds(e)) {
                    double d = mob.m_20280_(e);
                    if (d < bd[0]) { bd[0] = d; best[0] = e; }
                }
            }
            return true;
        });
        if (best[0] == null) return false;
        LivingEntity best0 = best[0];

        bedPos = MedBedBlock.findFreeBed((ServerLevel) mob.m_9236_(), best0.m_20183_(), BED_SEARCH_R);
        if (bedPos == null) return false;                           // no free bed near the patient

        patient = best0;
        return true;
    }

    @Override
    public boolean m_8045_() {
        if (patient == null || !patient.m_6084_() || bedPos == null || mob.isDown()) return false;
        // Carrying → keep going until delivered; only abandon a carry if we get a target.
        // Not carrying yet → also bail when the patient is too far.
        boolean carrying = CarrySystem.isCarrying(mob, patient);
        // Once carrying, distance no longer ends the goal; only a target or the checks above do.
        if (carrying) return mob.m_5448_() == null;
        // 900 is 30 blocks squared.
        return mob.m_5448_() == null && mob.m_20280_(patient) < 900.0;
    }

    /** Tick every server tick. */
    @Override
    public boolean m_183429_() { return true; }

    @Override
    public void m_8056_() { repath = 0; noProgress = 0; lastDist = Double.MAX_VALUE; }

    @Override
    public void m_8041_() {
        mob.locomotion.hold();
        patient = null;
        bedPos = null;
        // Ending the goal always leaves at least 100 calls before the next patient search.
        if (cooldown < 100) cooldown = 100;
    }

    @Override
    public void m_8037_() {
        LivingEntity p = this.patient;
        BlockPos bed = this.bedPos;
        if (p == null || bed == null) return;

        boolean carrying = CarrySystem.isCarrying(mob, p);
        // The carry tick is refreshed on every tick while carrying.
        if (carrying) mob.carryGoalTick = mob.f_19797_;     // stamp the active goal carry
        if (!carrying) {
            // LEG 1: walk up to the casualty and pick them up.
            mob.m_21563_().m_24960_(p, 30.0F, 30.0F);
            double dp = mob.m_20280_(p);
            if (dp > 4.0) {
                // give up only when genuinely STUCK (no progress for STUCK_TIMEOUT), never on total time
                if (dp < lastDist - 1.0) { lastDist = dp; noProgress = 0; } else if (++noProgress > STUCK_TIMEOUT) { patient = null; return; }
                // With repath reset to 10, a new path request goes out every 11 ticks.
                if (repath-- <= 0) {
                    repath = 10;
                    mob.locomotion.request(new MoveIntent(p.m_20182_(), Urgency.COMBAT, 1.05).withSteering(false));
                }
                return;
            }
            // close enough — lift onto shoulders (CarrySystem handles either kind)
            boolean ok = CarrySystem.lift(mob, p);
            // If the lift fails, clearing patient ends the goal on the next continue check.
            if (!ok) { patient = null; return; }
            // The flag lets the resume branch pick this carry up again if the goal is interrupted.
            mob.setGoalCarrying(true);                          // mark: leg 2 even if we get pushed out of pickup range
            mob.carryGoalTick = mob.f_19797_;                   // re-stamp the carry tick
            mob.say(Component.m_237115_("alvidor.speech.rescue.carry"));
            noProgress = 0; lastDist = Double.MAX_VALUE;        // reset stuck watch — start measuring the carry→bed leg fresh
            return;
        }

        // LEG 2: haul them to the bed, then set them on it.
        double d = mob.m_20275_(bed.m_123341_() + 0.5, bed.m_123342_(), bed.m_123343_() + 0.5);
        // 5.0 squared is about 2.24 blocks from the bed's centre.
        if (d > 5.0) {
            if (d < lastDist - 1.0) { lastDist = d; noProgress = 0; } else if (++noProgress > STUCK_TIMEOUT) { putDown(p); return; } // stuck carrying → put them down where we are, don't walk forever
            if (repath-- <= 0) {
                repath = 10;
                mob.locomotion.request(new MoveIntent(new Vec3(bed.m_123341_() + 0.5, bed.m_123342_(), bed.m_123343_() + 0.5), Urgency.COMBAT, 1.05).withSteering(false));
            }
            return;
        }
        ServerLevel sl = (ServerLevel) mob.m_9236_();
        // The patient is released first, then moved onto the bed.
        CarrySystem.putDown(mob, p);
        // Players are placed 0.3 above the bed block, mobs 0.35.
        p.m_6021_(bed.m_123341_() + 0.5, bed.m_123342_() + (p instanceof ServerPlayer ? 0.3 : 0.35), bed.m_123343_() + 0.5);
        if (p instanceof ServerPlayer sp) sp.m_5661_(Component.m_237115_("alvidor.msg.bed.rescued"), true);
        mob.setGoalCarrying(false);
        patient = null;
    }
}
