package com.alvidor.animal;

import com.alvidor.character.KenshiCharacter;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;

/** Who animals see as kin, prey, or strangers. */
public final class AnimalTargets {
    private AnimalTargets() {}

    /** Animals of a hunted species that aren't kin, and any character in play. */
    public static boolean isPrey(Mob self, LivingEntity e) {
        // Itself, dead entities and those failing m_142066_ are never prey.
        if (e == self || !e.m_6084_() || !e.m_142066_()) return false;
        // Another animal is prey only if it is unburied, not kin, and its species is hunted.
        // Non-animals are prey only when in play.
        if (e instanceof KenshiAnimalEntity a)
            return !a.isBuried() && !((KenshiAnimalEntity) self).social().kin((Mob) e) && ((KenshiAnimalEntity) self).species().hunts(a.species());
        return KenshiCharacter.inPlay(e);
    }

    /** Any unburied beast or character in play other than the animal itself. */
    public static boolean isStranger(Mob self, LivingEntity e) {
        if (e == self || !e.m_6084_() || !e.m_142066_()) return false;
        if (e instanceof KenshiBeast b) return !b.isBuried();
        return KenshiCharacter.inPlay(e);
    }

    /** Whether this beast is a danger to people: aggressive, or already fighting a character in play. */
    public static boolean threatensPeople(KenshiBeast b) {
        if (b.isBuried()) return false;
        if (b.keep().owned()) return false; // a pet doesn't seek you out
        var t = b.m_5448_();
        return temper(b) == AnimalSpecies.Temper.AGGRESSIVE
                || (t != null && !(t instanceof KenshiAnimalEntity) && KenshiCharacter.inPlay(t));
    }

    static AnimalSpecies.Temper temper(Mob m) { return ((KenshiAnimalEntity) m).social().temper(); }

    public static <T extends PathfinderMob & KenshiAnimalEntity> void register(T mob, GoalSelector goals, GoalSelector targets) {
        // Skittish animals bolt when hurt; the others fight back.
        goals.m_25352_(1, new PanicGoal(mob, 1.7) {
            @Override public boolean m_8036_() {
                // Temper is checked on every start, so a temper change takes effect at once.
                return temper(f_25684_) == AnimalSpecies.Temper.SKITTISH && super.m_8036_();
            }
        });
        // Retaliating at priority 1 outranks hunting at priority 2.
        targets.m_25352_(1, new Retaliate<>(mob));
        // Aggressive animals go after whatever hunts() accepts.
        targets.m_25352_(2, new NearestAttackableTargetGoal<>(mob, LivingEntity.class, 10, true, false,
                e -> hunts(mob, e)));
    }

    /** Hunt-on-sight for aggressive, untamed animals; a dozing one only notices prey within 6 blocks. */
    private static <T extends PathfinderMob & KenshiAnimalEntity> boolean hunts(T mob, LivingEntity e) {
        if (temper(mob) != AnimalSpecies.Temper.AGGRESSIVE || mob.isBuried() || !isPrey(mob, e)) return false;
        if (mob.keep() != null && (mob.keep().owned() || mob.keep().trust() > 0)) return false;
        // A night-active animal also counts as dozing while m_46461_ holds.
        boolean dozing = mob.isResting()
                || (mob.social().activity() == AnimalSpecies.Activity.NIGHT && mob.m_9236_().m_46461_());
        // 36 is 6 squared, compared against squared distance.
        return !dozing || mob.m_20280_(e) < 36;
    }

    /** Fights back against whoever hurt it, unless its keeper counts them as a friend, and
     *  calls in kin that aren't skittish. */
    static final class Retaliate<T extends PathfinderMob & KenshiAnimalEntity> extends HurtByTargetGoal {
        private final T self;
        /**
         * The call in the constructor switches on calling others. m_5766_ below limits who
         * answers.
         */
        Retaliate(T mob) { super(mob); self = mob; m_26044_(); }

        @Override public boolean m_8036_() {
            // Skittish animals flee instead of answering.
            if (temper(self) == AnimalSpecies.Temper.SKITTISH) return false;
            if (!super.m_8036_()) return false;
            var keep = self.keep();
            return keep == null || !keep.friendly(self.m_21188_());
        }

        @Override protected void m_5766_(Mob other, LivingEntity by) {
            // Only kin that are not skittish join in.
            if (self.social().kin(other) && temper(other) != AnimalSpecies.Temper.SKITTISH)
                super.m_5766_(other, by);
        }
    }

    static void spreadPanic(Mob victim, LivingEntity attacker) {
        // Only skittish victims spread panic, and only when the attacker is known.
        if (temper(victim) != AnimalSpecies.Temper.SKITTISH || attacker == null) return;
        // Kin within 16 blocks are pointed at the attacker.
        victim.m_9236_().m_6443_(Mob.class, victim.m_20191_().m_82400_(16),
                o -> o != victim && ((KenshiAnimalEntity) victim).social().kin(o)).forEach(o -> o.m_6703_(attacker));
    }
}
