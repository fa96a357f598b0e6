/*
 * Crate item that hands spawning to AnimalCrateItem.release, giving it a horse factory, a setup
 * callback and a release-sound callback. The setup makes the horse an adult, rolls its stats and
 * coat from the stored breed, and ties it to the using player. The tooltip shows that breed's
 * fixed ranges and grades.
 */
package com.alvidor.animal;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * Crate item that releases one tamed horse of a fixed breed, via
 * {@link AnimalCrateItem#release}.
 */
public class HorseCrateItem extends Item {

    private final HorseBreed breed;

    public HorseCrateItem(HorseBreed breed, Item.Properties properties) {
        // Each crate releases one horse, so the stack size is capped at one.
        super(properties.m_41487_(1));
        this.breed = breed;
    }

    public HorseBreed breed() {
        return breed;
    }

    public static String itemId(HorseBreed b) {
        return "horse_crate_" + b.id;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag) {
        tip.add(breed.description().m_6881_().m_130940_(ChatFormatting.GRAY));
        // Speed bounds are the breed's speed range times 43, rounded; steppe's 0.24 to 0.28 reads
        // as 10 to 12.
        tip.add(Component.m_237110_("item.alvidor.horse_crate.speed",
                breed.topSpeedMin(), breed.topSpeedMax()).m_130940_(ChatFormatting.GRAY));
        // The turn grade uses the sum of the jump bounds: draft's 0.42 + 0.55 = 0.97 is below 1.20
        // and reads "low", while racer's 1.55 is above 1.50 and reads "high".
        tip.add(Component.m_237110_("item.alvidor.horse_crate.traits",
                        Component.m_237115_("horse_breed.alvidor.turn."
                                + grade(breed.jumpMin + breed.jumpMax, 1.20f, 1.50f)),
                        Component.m_237115_("horse_breed.alvidor.body."
                                + grade(breed.sturdiness, 0.90f, 1.10f)))
                .m_130940_(ChatFormatting.GRAY));
        // Armor shown is 20 times armorLoad, rounded: draft's 0.30 gives 6, and the others give
        // 20.
        tip.add(Component.m_237110_("item.alvidor.horse_crate.armor",
                Math.round(20f * breed.armorLoad)).m_130940_(ChatFormatting.GRAY));
        tip.add(Component.m_237115_("item.alvidor.horse_crate.tip")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    /**
     * Values exactly on a bound count as "mid".
     */
    private static String grade(float v, float low, float high) {
        return v < low ? "low" : v > high ? "high" : "mid";
    }

    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        return AnimalCrateItem.release(ctx, EntityType.f_20457_::m_20615_,
                (h, player) -> {
                    h.m_146762_(0); // released as an adult
                    breed.apply(h, h.m_217043_());
                    h.m_30637_(player);
                    h.m_5853_(null);
                    return true;
                },
                (h, player) -> h.m_9236_().m_5594_(null, h.m_20183_(), SoundEvents.f_12034_,
                        SoundSource.NEUTRAL, 0.8f, 1.0f));
    }
}
