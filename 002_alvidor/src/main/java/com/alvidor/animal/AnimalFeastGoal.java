package com.alvidor.animal;

import com.alvidor.combat.FeastBite;
import com.alvidor.entity.ai.locomotion.MobLocomotion;
import com.alvidor.entity.ai.locomotion.Urgency;

import java.util.EnumSet;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

import org.joml.Vector3f;

/** Beasts hunt and eat prey nearby, or the target they are already fighting, and gnaw carrion.
 *  Blood spiders drink blood instead of biting. A recent attacker is fought before any meal. */
public class AnimalFeastGoal<T extends PathfinderMob & KenshiAnimalEntity> extends Goal {
    /**
     * Ticks count only while in reach and are reset only at start, so a meal that steps away and
     * back keeps the count.
     */
    private static final int BITE_INTERVAL = 40; // 2 s between bites
    /** Dark red dust shown on bites and drinking. */
    private static final DustParticleOptions BLOOD = new DustParticleOptions(
            new Vector3f(0.55f, 0.02f, 0.02f), 1.2f);

    private final T mob;
    private LivingEntity meal;
    private int ticks;
    private int look;

    public AnimalFeastGoal(T mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Robot and security spiders are beasts too but never feast.
     */
    static boolean eater(AnimalSpecies s) {
        return s.kind == AnimalSpecies.Kind.BEAST && s != AnimalSpecies.ROBOT_SPIDER
                && s != AnimalSpecies.SECURITY_SPIDER;
    }

    /** Blood spiders drink instead of biting and heal by part of what they drain. */
    private boolean drinks() {
        return mob.species() == AnimalSpecies.BLOOD_SPIDER;
    }

    private boolean valid(LivingEntity e) {
        if (e == mob) return false;
        // carrion is food unless it is kin; the current meal is kept until nearly full
        if (AnimalHunger.carrion(e)) {
            // New carrion is taken only below 55 hunger, but the current meal is kept until 95.
            // From 50, at 10 per carrion bite, that is about five bites.
            return (!(e instanceof Mob m) || !mob.social().kin(m)) && mob.body().hunger.value()
                    < (e == meal ? 95f : 55f);
        }
        if (!FeastBite.edible(e)) return false;
        if (e instanceof Mob m && mob.social().kin(m)) return false;
        if (e instanceof Player p && (p.m_7500_() || p.m_5833_())) return false;
        // other beasts only if this species hunts them:
        if (e instanceof KenshiAnimalEntity a) {
            return mob.species().hunts(a.species())
                    // ...unless they attacked, are already the target, or are the current meal
                    || e == mob.m_21188_() || e == mob.m_5448_() || e == meal;
        }
        return true;
    }

    /** The recent living attacker that must be fought first, or null. Kin and the current meal
     *  don't count. */
    private LivingEntity avenger() {
        LivingEntity a = mob.m_21188_();
        // The window is 100 ticks. The current meal is left out so that prey fighting back doesn't
        // end the meal.
        if (a == null || a == meal || !a.m_6084_() || mob.f_19797_ - mob.m_21213_() > 100) return null;
        if (a instanceof Mob m && mob.social().kin(m)) return null;
        return mob.m_6779_(a) ? a : null;
    }

    @Override
    public boolean m_8036_() {
        if (!eater(mob.species()) || mob.isBuried() || mob.isResting()) return false;
        // fight the attacker before eating
        if (avenger() != null) return false;
        LivingEntity t = mob.m_5448_(); // a current target that is edible becomes the meal
        if (t != null && valid(t)) {
            meal = t;
            return true;
        }
        // Any other target blocks the goal entirely, with no sweep.
        if (t != null) return false;
        // Adding the id spreads mobs over the 20 ticks: id 7 sweeps when the tick count mod 20 is
        // 13.
        if ((mob.f_19797_ + mob.m_19879_()) % 20 != 0) return false; // staggered 1s sweep
        // Squared distance, so box corners beyond 18 blocks are still rejected.
        double best = 18 * 18;
        // Cleared so that a sweep finding nothing leaves no stale meal.
        meal = null;
        for (LivingEntity e : mob.m_9236_().m_6443_(LivingEntity.class,
                mob.m_20191_().m_82377_(18, 6, 18), this::valid)) {
            double d = mob.m_20280_(e);
            if (d < best) {
                best = d;
                meal = e;
            }
        }
        return meal != null;
    }

    @Override
    public boolean m_8045_() {
        LivingEntity a = avenger();
        // The target is set here, before stopping, so the fight takes over at once.
        if (a != null) { mob.m_6710_(a); return false; } // drop the meal and hit back
        // This limit is wider than the 18-block sweep, so a meal found at the edge isn't dropped
        // at once.
        return meal != null && valid(meal)
                && mob.m_20280_(meal) < 30 * 30; // give up beyond 30 blocks
    }

    @Override
    public void m_8056_() {
        ticks = 0;
        mob.m_6710_(null);
    }

    @Override
    public void m_8041_() {
        meal = null;
        mob.m_21573_().m_26573_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        mob.m_21563_().m_24960_(meal, 30.0F, 30.0F);
        // Two mobs of width 1 with no reach bonus: 0.5 + 0.5 + 0.9 = 1.9 blocks.
        double reach = mob.m_20205_() * 0.5 + meal.m_20205_() * 0.5 + 0.9 + mob.species().reachBonus() * 0.4;
        if (mob.m_20280_(meal) > reach * reach) {
            // Repaths at most every 10 ticks while out of reach.
            if (--look <= 0) { MobLocomotion.follow(mob, meal, Urgency.IDLE, 1.0); look = 10; }
            return;
        }
        mob.m_21573_().m_26573_();
        if (++ticks % BITE_INTERVAL != 0) return;
        mob.playEat(mob);
        ServerLevel sl = (ServerLevel) mob.m_9236_();
        if (AnimalHunger.carrion(meal)) {
            mob.body().hunger.feed(10);
            AnimalHunger.gnaw(meal); // decay
            sl.m_8767_(BLOOD, meal.m_20185_(), meal.m_20186_() + 0.3, meal.m_20189_(), 6, 0.3, 0.1, 0.3, 0.02);
            sl.m_5594_(null, meal.m_20183_(), SoundEvents.f_11912_, SoundSource.HOSTILE, 1.0f, 0.6f);
            return;
        }
        mob.body().hunger.feed(8);
        if (drinks()) {
            // Strength 20 drains up to 12, and the mob heals a tenth of what was drained, so 1.2.
            float got = FeastBite.drink(sl, meal, 6f + mob.species().strength * 0.3f);
            if (got > 0f) mob.m_5634_(got * 0.1f);
            sl.m_8767_(BLOOD, meal.m_20185_(), meal.m_20186_() + meal.m_20206_() * 0.4,
                    meal.m_20189_(), 10, 0.25, 0.2, 0.25, 0.02);
            mob.m_5496_(SoundEvents.f_11970_, 0.8f, 0.6f);
            return;
        }
        // Strength 50 gives 4 + 6 = 10, then scaled by vigour.
        float dmg = (4f + mob.species().strength * 0.12f) * mob.body().vigour();
        // Heals only when the bite reports true.
        if (FeastBite.bite(sl, meal, dmg, mob.m_217043_()::m_188503_)) {
            mob.m_5634_(1f);
        }
        sl.m_5594_(null, meal.m_20183_(), SoundEvents.f_11912_, SoundSource.HOSTILE, 1.0f, 0.6f);
    }
}
