package com.alvidor.entity.ai;

import com.alvidor.captivity.Captivity;
import com.alvidor.captivity.SlaveHunt;
import com.alvidor.carry.CarrySystem;
import com.alvidor.combat.BodyRules;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.mob.Near;

import java.util.EnumSet;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Slavers hunt: a hunter ({@link SlaveHunt#hunter}) scans for nearby prey, chases it,
 * lifts it once it is down, carries it to a slave pen (or, failing that, a camp) and
 * forces it enslaved via {@link Captivity#forceEnslave}.
 * <p>
 * A pen or camp is required to start a hunt, so there is always somewhere to deliver.
 */
public class SlaverHuntGoal extends Goal {

    /** Ticks between scans, jittered. */
    private static final int SCAN_MIN = 100, SCAN_MAX = 140;
    private static final double SCAN_R = 24.0;
    /** Chase budget for a hunt, counted down while the prey is not yet carried. */
    private static final int CHASE_TICKS = 1200; // 60s
    /**
     * The leash runs from the hunt's origin to the prey, not to the hunter. Past 45 blocks (2025
     * squared) the hunt ends.
     */
    private static final double LEASH = 45.0;
    /**
     * These are ticks without closing in before giving up. The limit is doubled while carrying, so
     * it is 300 chasing and 600 on the way to a pen or camp.
     */
    private static final int STUCK_TICKS = 300;
    /** After a successful delivery or a give-up, rest before hunting again. */
    private static final int REST_MIN = 2400, REST_MAX = 4800; // 2–4 min

    private final KenshiMobBase mob;

    @Nullable private UUID preyId;
    @Nullable private LivingEntity prey;
    /** Pen the prey is taken to; null until chosen. */
    @Nullable private BlockPos pen;
    /**
     * Where the hunt began; it anchors the leash check in resume.
     */
    private BlockPos origin = BlockPos.f_121853_;
    private int cooldown;
    private int chase;
    private int repath;
    private int noProgress;
    private double lastDist = Double.MAX_VALUE;

    public SlaverHuntGoal(KenshiMobBase mob) {
        this.mob = mob;
        // The first scan is staggered: 100 plus 0–39, so 100 to 139 ticks.
        this.cooldown = SCAN_MIN + mob.m_217043_().m_188503_(SCAN_MAX - SCAN_MIN);
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /**
     * Ends a hunt without delivering. It drops the target and any carried prey, clears hunt state
     * and starts a rest of 2400 to 4799 ticks.
     */
    private void giveUp() {
        if (prey != null && mob.m_5448_() == prey) mob.m_6710_(null);
        if (prey != null && CarrySystem.isCarrying(mob, prey)) CarrySystem.putDown(mob, prey);
        mob.setGoalCarrying(false);
        preyId = null;
        prey = null;
        pen = null;
        cooldown = REST_MIN + mob.m_217043_().m_188503_(REST_MAX - REST_MIN);
    }

    @Override
    public boolean m_8036_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
        if (!SlaveHunt.hunter(mob) || mob.isInDialog()) return false;
        // While a hunt is live the scan cooldown is not counted down; resume decides everything.
        if (preyId != null) return resume(sl); // continue an active hunt
        if (cooldown > 0) { cooldown--; return false; }
        cooldown = SCAN_MIN + mob.m_217043_().m_188503_(SCAN_MAX - SCAN_MIN);
        // Hold off while something of higher priority has the mob.
        if (mob.m_5448_() != null || CarrySystem.isBusy(mob)) return false;
        // Only one scan in three actually looks for prey.
        if (mob.m_217043_().m_188503_(3) != 0) return false;

        // Find the nearest valid prey in range.
        LivingEntity[] best = {null};
        double[] bd = {Double.MAX_VALUE};
        Near.living(mob, SCAN_R, e -> {
            if (!SlaveHunt.prey(sl, mob, e)) return true;
            double d = mob.m_20280_(e);
            if (d < bd[0]) { bd[0] = d; best[0] = e; }
            return true;
        });
        if (best[0] == null) return false;

        // Only hunt when there is a pen or a camp to deliver to.
        if (SlaveHunt.pen(sl, mob.m_20183_()) == null
                && SlaveHunt.camp(sl, mob.m_20183_()) == null) return false;

        // Start: chase the prey. (Lifting happens in tick once within reach.)
        prey = best[0];
        preyId = prey.m_20148_();
        origin = mob.m_20183_();
        chase = CHASE_TICKS;
        mob.m_6710_(prey);
        mob.say(Component.m_237115_("alvidor.speech.slaver.hunt"));
        // Starting a hunt never starts this goal. The chase runs through the combat target, and
        // the goal only takes over from resume once the prey is down or carried.
        return false;
    }

    /** Continuation check for an active hunt; counts down the chase budget. */
    private boolean resume(ServerLevel sl) {
        if (prey == null || !prey.m_6084_()) { giveUp(); return false; }
        // Carrying the prey to the pen — keep running while no fight has the mob.
        if (CarrySystem.isCarrying(mob, prey)) {
            if (mob.m_5448_() != null) return false;
            return true;
        }
        // The chase budget drains only while the prey is not carried, including the walk to a
        // downed prey.
        if (--chase <= 0
                || prey.m_20275_(origin.m_123341_(), origin.m_123342_(), origin.m_123343_()) > LEASH * LEASH
                || mob.isImprisoned()) {
            giveUp();
            return false;
        }
        // Still a knockout? Drop the fight first so we don't kill it, then go lift it.
        if (BodyRules.isDown(prey)) {
            if (mob.m_5448_() == prey) mob.m_6710_(null);
            if (!CarrySystem.lyingFree(prey)) {
                // Already carried off or otherwise not ours to take.
                giveUp();
                return false;
            }
            pen = SlaveHunt.pen(sl, prey.m_20183_());
            if (pen == null && SlaveHunt.camp(sl, prey.m_20183_()) == null) { giveUp(); return false; }
            // The goal starts only when no fight holds the mob; otherwise resume retries on the
            // next check.
            return mob.m_5448_() == null;
        }
        // Conscious again — re-validate and fight.
        if (!SlaveHunt.prey(sl, mob, prey)) { giveUp(); return false; }
        if (mob.m_5448_() == null) mob.m_6710_(prey);
        return false;
    }

    @Override
    public boolean m_8045_() {
        if (prey == null || !prey.m_6084_() || mob.isDown()) return false;
        // Lifting, or carrying the prey toward the pen.
        if (CarrySystem.isCarrying(mob, prey) || CarrySystem.lyingFree(prey)) {
            // A new combat target ends the goal. preyId is kept, so resume picks the hunt back up
            // later.
            return mob.m_5448_() == null;
        }
        // Stood back up: the chase continues through the combat target.
        return false;
    }

    @Override
    public boolean m_183429_() { return true; }

    /**
     * A repath of 0 makes the first move request immediate.
     */
    @Override public void m_8056_() { repath = 0; noProgress = 0; lastDist = Double.MAX_VALUE; }

    @Override
    public void m_8041_() {
        mob.locomotion.hold();
        // Keep prey/pen while a hunt is still live (resume continues it), drop them once resolved.
        if (prey == null) { preyId = null; pen = null; }
    }

    @Override
    public void m_8037_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl) || prey == null) return;

        boolean carrying = CarrySystem.isCarrying(mob, prey);
        if (carrying) mob.carryGoalTick = mob.f_19797_; // mark the carry as goal-driven

        if (!carrying) {
            // Lift only when actually close; otherwise keep walking to grapple range.
            mob.m_21563_().m_24960_(prey, 30.0f, 30.0f);
            double dp = mob.m_20280_(prey);
            // This is squared, so the lift happens only within 2 blocks.
            if (dp > 4.0) {
                // Progress means the squared distance fell by more than 1 below the best so far.
                if (dp < lastDist - 1.0) { lastDist = dp; noProgress = 0; }
                else if (++noProgress > STUCK_TICKS) { giveUp(); return; }
                if (repath-- <= 0) {
                    // The path is re-requested every 10 ticks, not every tick.
                    repath = 10;
                    mob.locomotion.request(new MoveIntent(prey.m_20182_(), Urgency.COMBAT, 1.05)
                            .withSteering(false));
                }
                return;
            }
            // A failed lift ends the hunt rather than retrying.
            if (!CarrySystem.lift(mob, prey)) { giveUp(); return; }
            mob.setGoalCarrying(true);
            mob.carryGoalTick = mob.f_19797_;
            // Fresh budgets for the walk to the pen.
            noProgress = 0;
            lastDist = Double.MAX_VALUE;
            return;
        }

        // Carrying: head to the pen.
        if (pen == null) pen = SlaveHunt.pen(sl, mob.m_20183_());
        if (pen == null) {
            // No pen: fall back to a camp, else drop the prey.
            BlockPos camp = SlaveHunt.camp(sl, mob.m_20183_());
            if (camp == null) { giveUp(); return; }
            // This uses the hunter's own Y, so only horizontal distance counts. A pen is looked up
            // again on every tick of this walk.
            double dc = mob.m_20275_(camp.m_123341_() + 0.5, mob.m_20186_(), camp.m_123343_() + 0.5);
            if (dc < lastDist - 1.0) { lastDist = dc; noProgress = 0; }
            else if (++noProgress > STUCK_TICKS * 2) { giveUp(); return; }
            if (repath-- <= 0) {
                repath = 20;
                mob.locomotion.request(new MoveIntent(
                        new Vec3(camp.m_123341_() + 0.5, camp.m_123342_(), camp.m_123343_() + 0.5),
                        Urgency.COMBAT, 1.05).withSteering(false));
            }
            return;
        }
        double d = mob.m_20275_(pen.m_123341_() + 0.5, pen.m_123342_(), pen.m_123343_() + 0.5);
        // This is squared: delivery happens within 2.5 blocks of the pen's centre.
        if (d > 6.25) {
            if (d < lastDist - 1.0) { lastDist = d; noProgress = 0; }
            else if (++noProgress > STUCK_TICKS * 2) { giveUp(); return; }
            if (repath-- <= 0) {
                repath = 10;
                mob.locomotion.request(new MoveIntent(
                        new Vec3(pen.m_123341_() + 0.5, pen.m_123342_(), pen.m_123343_() + 0.5),
                        Urgency.COMBAT, 1.05).withSteering(false));
            }
            return;
        }

        // At the pen — enslave the prey.
        LivingEntity body = prey;
        // A non-null result is a failure message; null means the prey is now enslaved.
        String err = Captivity.forceEnslave(sl, body, pen);
        if (err != null) {
            // Pen gone or full — try the next one; if none, drop the prey.
            pen = SlaveHunt.pen(sl, mob.m_20183_());
            if (pen == null) giveUp();
            return;
        }
        // Success resets like giveUp, without putting the prey down or clearing the target, and
        // starts the same rest.
        mob.setGoalCarrying(false);
        preyId = null;
        prey = null;
        pen = null;
        cooldown = REST_MIN + mob.m_217043_().m_188503_(REST_MAX - REST_MIN);
    }
}
