package com.alvidor.character;

import com.alvidor.captivity.SlaveLook;
import com.alvidor.entity.HungerComponent;
import com.alvidor.production.KFoodItem;
import com.alvidor.weight.Burden;

import javax.annotation.Nullable;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;

/**
 * Hunger rules shared by mobs and players: how much food restores, how
 * far it may fill the meter, and the decay and debuffs applied each tick.
 */
public final class Hunger {
    private Hunger() {}

    /**
     * Removed once per tick() call, multiplied by Burden.hungerMult; a multiplier of 2 takes 0.05
     * per call.
     */
    public static final float DECAY_PER_SECOND = 0.025F;

    /** Hunger restored per point of food nutrition. */
    public static final float PER_NUTRITION = 4.0F;

    /** How far non-Kenshi food may fill the meter. */
    public static final float VANILLA_CAP = 40.0F;

    /**
     * Below this, slowness applies. Equal to VANILLA_CAP, so vanilla food can at best bring the
     * meter up to this edge.
     */
    public static final float SLOW_BELOW = 40.0F;

    /**
     * Below this, mining fatigue is added and slowness rises to amplifier 1.
     */
    public static final float WEAK_BELOW = 15.0F;

    public static final float STARVING_BELOW = 20.0F;

    /**
     * Only {@link KFoodItem}s may fill the meter past {@link #VANILLA_CAP}.
     */
    public static boolean isKenshiFood(ItemStack stack) {
        return stack.m_41720_() instanceof KFoodItem;
    }

    /**
     * The hunger one item restores, or {@code null} when it is not food.
     */
    @Nullable
    public static Float value(ItemStack stack) {
        if (stack.m_41619_()) return null;
        FoodProperties fp = stack.m_41720_().m_41473_();
        // A nutrition of 6 restores 24.
        return fp == null ? null : fp.m_38744_() * PER_NUTRITION;
    }

    /**
     * The highest value this item may feed the meter up to.
     */
    public static float cap(ItemStack stack) {
        return isKenshiFood(stack) ? 100.0F : VANILLA_CAP;
    }

    /**
     * Whether eating this would put anything in. Half a point of slack
     * below the cap counts as already full.
     */
    public static boolean wouldFeed(float hunger, ItemStack stack) {
        Float restores = value(stack);
        // With the 40 cap, vanilla food feeds only below 39.5, so a meter at 39.6 counts as full
        // for it.
        return restores != null && restores > 0.0F && hunger < cap(stack) - 0.5F;
    }

    /** Feeds the item's value into the component, up to the item's cap. */
    public static void feed(HungerComponent h, ItemStack stack) {
        Float restores = value(stack);
        if (restores != null) h.feedUpTo(restores, cap(stack));
    }

    /**
     * The entity's current hunger; anything without a character or a
     * hunger component reads as full.
     */
    public static float of(@Nullable LivingEntity entity) {
        KenshiCharacter character = KenshiCharacter.of(entity);
        if (character == null) return 100.0F;
        HungerComponent hunger = character.hunger();
        return hunger != null ? hunger.value() : 100.0F;
    }

    /**
     * One hunger step: grows the captivity look, decays the meter scaled
     * by burden, and applies slowness and mining fatigue when low.
     */
    public static void tick(LivingEntity mob, HungerComponent hunger, boolean robot) {
        // Runs before the robot check, so robots' look grows too.
        SlaveLook.grow(mob);

        if (robot) {
            // Robots never get hungry.
            hunger.set(100.0F);
            return;
        }

        // Decay comes first, so the debuffs below use the value after this step.
        hunger.decay(DECAY_PER_SECOND * Burden.hungerMult(mob));

        float now = hunger.value();
        // The effects last 140 ticks and are applied again on every call while low. They wear off
        // about that long after the meter recovers.
        int dur = 140;
        if (now < SLOW_BELOW) {
            mob.m_7292_(new MobEffectInstance(
                    MobEffects.f_19597_, dur, now < WEAK_BELOW ? 1 : 0, false, false));
        }
        if (now < WEAK_BELOW) {
            mob.m_7292_(new MobEffectInstance(
                    MobEffects.f_19613_, dur, now <= 0.0F ? 1 : 0, false, false));
        }
    }
}
