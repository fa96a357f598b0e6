package com.alvidor.mixin.render;

import com.alvidor.client.anim.KenshiAnimEngine;

import net.minecraft.client.gui.screens.inventory.InventoryScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tracks how deep the inventory screen's entity doll rendering is nested, so the animation
 * engine can tell when it is drawing the doll. The depth never drops below zero.
 */
@Mixin(InventoryScreen.class)
public class InventoryDollMixin {

    @Inject(method = "renderEntityInInventory", at = @At("HEAD"), require = 0)
    private static void alvidor$dollStart(CallbackInfo ci) {
        // Nested doll renders stack, so any depth above zero means a doll is being drawn.
        KenshiAnimEngine.guiDollDepth++;
    }

    @Inject(method = "renderEntityInInventory", at = @At("RETURN"), require = 0)
    private static void alvidor$dollEnd(CallbackInfo ci) {
        // The clamp stops an unmatched return from going negative. A throw during the render skips
        // this decrement.
        KenshiAnimEngine.guiDollDepth = Math.max(0, KenshiAnimEngine.guiDollDepth - 1);
    }
}
