/*
 * Hooks the head of CrossbowItem.getChargeDuration. When the stack's m_41720_ result is a
 * KenshiCrossbowItem, the hook returns KenshiCrossbowItem.chargeTicks(stack) instead, and any
 * other item runs the vanilla method.
 */
package com.alvidor.mixin.combat;

import com.alvidor.item.crossbow.KenshiCrossbowItem;

import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Время зарядки арбалетов Kenshi берётся из {@link KenshiCrossbowItem#chargeTicks}. */
@Mixin(CrossbowItem.class)
public abstract class CrossbowChargeMixin {

    @Inject(method = "getChargeDuration", at = @At("HEAD"), cancellable = true)
    private static void alvidor$kenshiReload(ItemStack stack, CallbackInfoReturnable<Integer> cir) {
        if (stack.m_41720_() instanceof KenshiCrossbowItem) {
            // Setting the return value on the cancellable callback ends the method here, so the
            // vanilla body is skipped.
            cir.setReturnValue(KenshiCrossbowItem.chargeTicks(stack));
        }
    }
}
