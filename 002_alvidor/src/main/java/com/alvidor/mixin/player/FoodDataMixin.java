package com.alvidor.mixin.player;

import com.alvidor.character.Hunger;
import com.alvidor.character.KenshiCharacter;
import com.alvidor.character.PlayerHunger;
import com.alvidor.entity.HungerComponent;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replace vanilla's food bar with Kenshi's continuous hunger.
 */
@Mixin(FoodData.class)
public abstract class FoodDataMixin {

    @Shadow private int f_38696_;
    @Shadow private float f_38697_;
    @Shadow private float f_38698_;

    /**
     * Cancel {@code FoodData.tick} on every player so vanilla doesn't
     * drain the food bar behind our custom hunger system; the vanilla
     * values are pinned to full instead.
     */
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void alvidor$noVanillaHunger(Player player, CallbackInfo ci) {
        // Pinned on every call, so vanilla reads of these fields always see 20, 5.0 and 0.0, even
        // if something set them in between.
        this.f_38696_ = 20;
        this.f_38697_ = 5.0f;
        this.f_38698_ = 0.0f;
        ci.cancel();
    }

    /**
     * Short-circuit vanilla eating: on the server the eaten stack feeds
     * the player's Kenshi hunger via {@link Hunger#feed} instead.
     */
    @Inject(method = "eat(Lnet/minecraft/world/item/Item;"
            + "Lnet/minecraft/world/item/ItemStack;"
            + "Lnet/minecraft/world/entity/LivingEntity;)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void alvidor$eatIntoKenshiHunger(Item item,
                                                 ItemStack stack,
                                                 LivingEntity entity,
                                                 CallbackInfo ci) {
        // Cancelled before the side check, so vanilla eating never runs on either side. The client
        // gets no food change from this call.
        ci.cancel();
        // Hunger is only applied on the server side.
        if (!(entity instanceof ServerPlayer sp)) return;
        KenshiCharacter chr = KenshiCharacter.of(sp);
        HungerComponent h = chr.hunger();
        // Without a hunger component nothing is fed and no change is announced.
        if (h == null) return;
        Hunger.feed(h, stack);
        // Runs after feed, so the notification follows the updated hunger.
        PlayerHunger.changed(sp);
    }
}
