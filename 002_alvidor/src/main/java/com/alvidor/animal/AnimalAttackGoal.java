package com.alvidor.animal;

import com.alvidor.combat.BodyRules;
import com.alvidor.combat.FeastBite;
import com.alvidor.entity.ai.locomotion.MobLocomotion;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.mob.combat.Lead;

import java.util.EnumSet;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Makes an animal chase and strike its current target, lunging during the swing,
 * and lets a beast eat what it killed.
 */
public class AnimalAttackGoal<T extends PathfinderMob & KenshiAnimalEntity> extends Goal {

    private final T mob;

    /** The keyframed swing; reset at the start of each strike. */
    private final AnimalStrike strike = new AnimalStrike();

    private int cooldown;
    /** Ticks until the chase next re-plans. */
    private int repath;
    /** Ticks left on eating the kill. */
    private int eating;

    /** Ticks into the current attack; {@code -1} when not attacking. */
    private int striking = -1;

    /** Tracks whether the target is getting away. */
    private final Lead.Escape escape = new Lead.Escape();

    /** Which stroke of the pattern comes after the current one. */
    private boolean nextSecond;

    /** Which stroke of the pattern the current strike plays. */
    private boolean playing;

    public AnimalAttackGoal(T mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Squared strike reach, including the prey's half-width, never below 0.6 blocks.
     */
    private double reach(LivingEntity prey) {
        return reach(prey, nextSecond);
    }

    /** Squared strike reach of the given stroke, as {@link #reach(LivingEntity)}. */
    private double reach(LivingEntity prey, boolean second) {
        float[] r = AnimalStrike.reach(AnimalRig.get(mob.species().rig), second);
        // Example: a reach of 1.0 at world scale 1.2 against prey 0.6 wide gives 1.2 + 0.3 - 0.15
        // = 1.35, squared 1.8225.
        double d = r[0] * mob.worldScale() + prey.m_20205_() * 0.5 - 0.15;
        return Math.max(0.6, d) * Math.max(0.6, d);
    }

    /** Square of the flat distance to the prey. */
    private double distSq(LivingEntity prey) {
        double dx = prey.m_20185_() - mob.m_20185_();
        double dz = prey.m_20189_() - mob.m_20189_();
        return dx * dx + dz * dz;
    }

    /** Ticks the strike lasts. */
    private int attackTicks() {
        return AnimalSwing.ticks(mob, mob.species());
    }

    /** The most the mob may travel per tick during its lunge. */
    private double lungeSpeed() {
        return Math.max(0.15, mob.species().runPerTick()) * BodyRules.speedMult(mob);
    }

    /**
     * Turns toward where the prey will be at the middle of the swing and carries the mob
     * in until it is inside a share of its reach.
     */
    private void lunge(LivingEntity prey, int len) {
        // Ticks left until the middle of the swing, never below 1 so the speed division cannot hit
        // zero. With len 20 and striking 4, round(20 * 1.02 * 0.5) is 10, so toMid is 6.
        int toMid = Math.max(1, Math.round(len * 1.02f * 0.5f) - striking);
        Vec3 at = Lead.at(prey, toMid);
        double dx = at.f_82479_ - mob.m_20185_();
        double dz = at.f_82481_ - mob.m_20189_();
        double d = Math.sqrt(dx * dx + dz * dz);
        // An aim point on top of the mob gives no direction and would divide by almost zero.
        if (d < 1.0e-3) {
            return;
        }
        // Face the aim point at the species' combat turn rate.
        float want = (float) (Mth.m_14136_(dz, dx) * (180.0 / Math.PI)) - 90.0f;
        float yaw = Mth.m_14148_(mob.m_146908_(), want, mob.species().combatTurnPerTick());
        mob.m_146922_(yaw);
        mob.f_20883_ = yaw;
        mob.f_20885_ = yaw;

        // The lunge drives movement now, not the navigator.
        mob.m_21573_().m_26573_();

        // Stopping at 80% of the reach keeps the lunge from pushing the mob into its prey.
        double keep = Math.sqrt(reach(prey, playing)) * 0.8;
        if (d <= keep) {
            return;
        }
        // Covers the remaining gap by mid-swing, capped at the lunge speed. Vertical velocity is
        // left alone.
        double v = Math.min((d - keep) / toMid, lungeSpeed());
        Vec3 cur = mob.m_20184_();
        mob.m_20334_(dx / d * v, cur.f_82480_, dz / d * v);
    }

    @Override
    public boolean m_8036_() {
        if (eating > 0) {
            return true;
        }
        LivingEntity target = mob.m_5448_();
        if (target != null && target.m_6084_() && !mob.isResting() && !mob.isBuried()) {
            // Edible targets are left to the feast goal; animals that don't eat them drop the target.
            if (striking < 0 && FeastBite.edible(target)) {
                if (!AnimalFeastGoal.eater(mob.species())) {
                    mob.m_6710_(null);
                }
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean m_8045_() {
        // A swing that has started finishes.
        return m_8036_() || striking >= 0;
    }

    @Override
    public void m_8041_() {
        // Clearing striking stops the continue check from keeping the goal alive for a swing that
        // was cut off.
        striking = -1;
        mob.m_21573_().m_26573_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        if (eating > 0) {
            mob.m_21573_().m_26573_();
            // Starting from 150, the sound plays when eating reaches 119 and 59, that is 31 and 91
            // ticks into the meal.
            if (--eating % 60 == 59) {
                mob.playEat(mob);
            }
            return;
        }
        LivingEntity target = mob.m_5448_();
        if (cooldown > 0) {
            cooldown--;
        }

        if (striking >= 0) {
            int len = attackTicks();
            // Steering happens only in the first 64% of the swing; after that the mob keeps its
            // last velocity.
            if (target != null && target.m_6084_() && striking < len * 0.64f) {
                lunge(target, len);
            }
            striking++;
            strike.tick(mob, striking / (float) len);
            if (target != null) {
                mob.m_21563_().m_24960_(target, 20.0f, 20.0f);
            }
            // A beast that killed its prey mid-swing stops to eat.
            if (target != null && !target.m_6084_() && mob.species().kind == AnimalSpecies.Kind.BEAST) {
                mob.m_6710_(null);
                eating = 150;
                striking = -1;
                return;
            }
            if (striking >= len) {
                striking = -1;
            }
            return;
        }

        if (target == null) {
            return;
        }
        mob.m_21563_().m_24960_(target, 30.0f, 30.0f);

        boolean fleeing = escape.update(mob, target);
        // The reach is widened by the ground a lunge can cover. With a lunge speed of 0.3 and 20
        // attack ticks, it adds 0.3 * 20 * 0.38 * 0.7, about 1.6 blocks.
        double r = Math.sqrt(reach(target)) + lungeSpeed() * attackTicks() * 0.38f * 0.7;
        boolean inReach = Lead.reaches(mob, target, attackTicks() * 0.5f, r * r, fleeing);
        if (!inReach) {
            // The repath counter only counts down while out of reach. A fleeing target is
            // re-planned every 3 ticks, others every 8.
            if (--repath <= 0) {
                // A fleeing target is intercepted rather than followed.
                Vec3 p = fleeing ? Lead.intercept(mob, target) : target.m_20182_();
                MobLocomotion.move(mob, new MoveIntent(p, Urgency.COMBAT, 1.25));
                repath = fleeing ? 3 : 8;
            }
        } else {
            // While the target flees the navigator keeps running, so the chase goes on during the
            // strike.
            if (!fleeing) {
                mob.m_21573_().m_26573_();
            }
            if (cooldown <= 0) {
                // The stroke played is the one picked at the previous strike; the next one is the
                // second stroke one time in three.
                boolean second = nextSecond;
                playing = second;
                nextSecond = mob.m_217043_().m_188503_(3) == 0;
                mob.playAttack(mob, second);
                strike.begin();
                striking = 0;
                // The cooldown also counts down during the swing, so once a swing ends the next
                // one can start after 6 to 15 ticks.
                cooldown = attackTicks() + 6 + mob.m_217043_().m_188503_(10);
            }
        }
    }
}
