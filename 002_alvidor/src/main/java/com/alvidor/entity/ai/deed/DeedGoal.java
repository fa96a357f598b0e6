package com.alvidor.entity.ai.deed;

import com.alvidor.combat.BodyRules;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.entity.npc.BehaviorRole;

import java.util.EnumSet;
import java.util.Random;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * The job that needs no assigner: a wanderer with a trait walks to the nearest target its deed
 * finds, works there, and moves on to the next one the deed hands back.
 *
 * It yields to combat: any attack target, a knockout or a dialog stops the errand.
 */
public final class DeedGoal extends Goal {

    /** Persistent-data flag that makes a mob try its trade on the next check instead of waiting. */
    public static final String NOW_TAG = "alvidorDeedNow";

    /** Pursuit distance beyond which a fight-picking trait drops its target. */
    static final double GIVE_UP = 24.0;

    private final KenshiMobBase mob;
    private final Random rng;
    private Deeds.Deed deed;
    private Deeds.Target target;
    private int cooldown;
    private int work;
    private int repath;
    /** Ticks left for the current errand; at zero the goal stops. */
    private int budget;

    public DeedGoal(final KenshiMobBase mob) {
        this.mob = mob;
        // Seeding from the UUID gives each mob its own fixed sequence, so neighbours stagger their
        // scans.
        this.rng = new Random(mob.m_20148_().getLeastSignificantBits());
        // 10 to 30 seconds before the first errand.
        this.cooldown = 200 + this.rng.nextInt(400);
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!(this.mob.m_9236_() instanceof final ServerLevel level)) {
            return false;
        }
        final String trait = this.mob.brain().trait();
        if (trait.isEmpty()) {
            return false;
        }
        // The guard rules: these traits will not give pursuit more than the fight is worth.
        final LivingEntity focus = this.mob.m_5448_();
        if (focus != null && Deeds.stopsAtKnockout(trait) && BodyRules.isDown(focus)) {
            this.mob.m_6710_(null);
            this.mob.m_6703_(null);
            // Capped at 40 ticks, so a guard that drops a downed foe returns to its trade within
            // two seconds.
            this.cooldown = Math.min(this.cooldown, 40);
        }
        // This compares squared distance, so the limit is 24 blocks.
        if (focus != null && Deeds.picksFights(trait) && focus.m_20280_(this.mob) > GIVE_UP * GIVE_UP) {
            this.mob.m_6710_(null);
            this.mob.m_6703_(null);
        }
        // The flag is removed as it is read, so it forces only one immediate check.
        if (this.mob.getPersistentData().m_128471_(NOW_TAG)) {
            this.mob.getPersistentData().m_128473_(NOW_TAG);
            this.cooldown = 0;
        }
        if (this.cooldown > 0) {
            this.cooldown--;
            return false;
        }
        this.cooldown = 60 + this.rng.nextInt(60); // rescan every few seconds, not every tick
        // The cooldown is already reset, so a mob that fails these checks still waits before the
        // next scan.
        if (this.mob.brain().role() != BehaviorRole.WANDERER
                || this.mob.isDown()
                || this.mob.m_5448_() != null
                || this.mob.isInDialog() || this.mob.isImprisoned()) {
            return false;
        }
        this.deed = Deeds.of(trait);
        if (this.deed == null) {
            return false;
        }
        this.target = this.deed.find(level, this.mob);
        // No job right now: not an error, just the wander/idle goals taking the slot.
        return this.target != null;
    }

    @Override
    public boolean m_8045_() {
        // Budget is only decremented once a target exists; the pre-decrement means a budget of 600
        // allows 599 more ticks.
        return this.target != null
                && --this.budget > 0    // the errand ends when its time runs out
                && !this.mob.isDown()
                && this.mob.m_5448_() == null
                && this.mob.m_9236_() instanceof final ServerLevel level
                && this.deed.valid(level, this.mob, this.target);
    }

    @Override
    public void m_8056_() {
        this.work = 0;
        this.repath = 0;
        // 600 ticks, about 30 seconds, for the first target; each next target refills to 1200.
        this.budget = 600;
    }

    @Override
    public void m_8041_() {
        this.target = null;
        this.mob.m_20260_(false); // a swing was working time, not a fight
        this.mob.locomotion.hold();
    }

    @Override
    public void m_8037_() {
        if (this.target == null || !(this.mob.m_9236_() instanceof final ServerLevel level)) {
            return;
        }
        final Vec3 at = this.target.pos();
        this.mob.m_21563_().m_24946_(at.f_82479_, at.f_82480_ + 0.5, at.f_82481_);
        final double reach = this.deed.reach();
        // Only horizontal distance counts, measured at the mob's own height, so a target above or
        // below is reached by standing over or under it.
        if (this.mob.m_20275_(at.f_82479_, this.mob.m_20186_(), at.f_82481_) > reach * reach) {
            // A new move request goes out at most every 10 ticks while out of reach.
            if (--this.repath <= 0) {
                this.repath = 10;
                this.mob.locomotion.request(
                        new MoveIntent(at, Urgency.WORK, 1.0).withSteering(false));
            }
            this.work = 0; // the work meter only fills on the spot
            return;
        }
        this.mob.locomotion.hold();
        // Swing every 8 ticks while working.
        if (this.work % 8 == 0) {
            this.mob.m_6674_(InteractionHand.MAIN_HAND);
        }
        if (++this.work < this.deed.workTicks()) {
            return;
        }
        this.work = 0;
        final Deeds.Target next = this.deed.act(level, this.mob, this.target);
        if (next == null) {
            // The job is done for now: rest before the next scan.
            this.target = null;
            this.cooldown = this.deed.rest(this.rng);
            return;
        }
        this.target = next; // continue the errand, same walker
        this.budget = 1200; // and the time allowance is refilled
    }
}
