package com.alvidor.animal;

import com.alvidor.entity.Corpses;
import com.alvidor.entity.HungerComponent;
import com.alvidor.entity.KenshiMobBase;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** Hunger of animals: it drains over time, slows and weakens a hungry animal and starves it
 *  when empty. Grazing, bites, carrion and hand-feeding fill it. Robot spiders, horses and
 *  donkeys don't eat and are kept full. */
public final class AnimalHunger {
    private AnimalHunger() {}

    /**
     * Taken once per call of tick(). Going from 55 down to 30 takes 1250 calls.
     */
    private static final float DECAY_PER_SECOND = 0.02f;
    // amounts fed by grazing, a bite and a carrion bite
    public static final float GRAZE = 12f, BITE = 8f, CARRION = 10f;
    /** Amount fed by hand. */
    public static final float HAND_FED = 30f;

    public static boolean eats(AnimalSpecies s) {
        return s != AnimalSpecies.ROBOT_SPIDER && s != AnimalSpecies.SECURITY_SPIDER
                && s != AnimalSpecies.HORSE && s != AnimalSpecies.DONKEY;
    }

    static void tick(Mob e, KenshiAnimalEntity a) {
        HungerComponent h = a.body().hunger;
        // Non-eaters are refilled every call and return before any effect or damage.
        if (!eats(a.species())) { h.feed(100); return; }
        h.decay(DECAY_PER_SECOND);
        a.body().syncHungerIfChanged();
        float v = h.value();
        // below 30: slowed, more so below 10
        if (v < 30) {
            // The 40-tick effect is only refreshed while hunger stays low, so it lapses after
            // feeding.
            e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, v < 10 ? 1 : 0, false, false));
        }
        // below 10: weakened
        if (v < 10) {
            e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 40, 0, false, false));
        }
        // empty: starvation damage every 15 s
        if (v <= 0 && e.f_19797_ % 300 == 0) {
            e.m_6469_(e.m_269291_().m_269064_(), 1f);
        }
    }

    /** Whether the animal stands on or in something it can graze. */
    public static boolean grazeable(Mob e) {
        BlockPos at = e.m_20183_();
        BlockState feet = e.m_9236_().m_8055_(at);
        BlockState below = e.m_9236_().m_8055_(at.m_7495_());
        // The first three tags are tested on the block below, and the last three on the block at
        // the feet.
        return below.m_204336_(BlockTags.f_144274_)
                || below.m_204336_(BlockTags.f_13029_)
                || below.m_204336_(BlockTags.f_184228_)
                || feet.m_204336_(BlockTags.f_278411_)
                || feet.m_204336_(BlockTags.f_13041_)
                || feet.m_204336_(BlockTags.f_13073_);
    }

    /** Whether the entity is a corpse that can be eaten: not a robot, not being carried, and for
     *  animals only of a species that eats. */
    public static boolean carrion(Entity e) {
        // A carrier id below zero means the corpse is not being carried, and only then is it food.
        if (e instanceof KenshiMobBase m) return Corpses.isCorpse(m) && !Corpses.robot(m) && m.getCarrierId() < 0;
        if (e instanceof KenshiAnimalEntity a) return AnimalCorpse.isCorpse(e) && eats(a.species())
                && a.body().carrierId() < 0;
        return false;
    }

    /** Eating from a corpse pushes its death timer on. */
    public static void gnaw(LivingEntity corpse) {
        // Each gnaw adds 300 to f_20919_.
        corpse.f_20919_ += 300;
    }

    /** Whether the animal takes the stack from the hand: herd animals only their own food,
     *  others any meat. */
    public static boolean handFood(KenshiAnimalEntity a, ItemStack s) {
        // An empty stack is rejected before any food lookup.
        if (!eats(a.species()) || s.m_41619_()) return false;
        if (a.species().kind == AnimalSpecies.Kind.HERD) return a.species().isFood(s);
        FoodProperties fp = s.getFoodProperties(null);
        return fp != null && fp.m_38746_();
    }
}
