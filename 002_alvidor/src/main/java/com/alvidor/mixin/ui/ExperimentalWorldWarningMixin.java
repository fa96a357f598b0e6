/*
 * Skips the world-creation confirmation step. At the head of the static confirmWorldCreation, the
 * given callback runs at once and the original method body is cancelled. The Minecraft instance,
 * screen, lifecycle and bypass flag are all ignored, so no lifecycle value leads to a prompt.
 */
package com.alvidor.mixin.ui;

import com.mojang.serialization.Lifecycle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * As a mixin, this class is merged into WorldOpenFlows and is never instantiated on its own.
 */
@Mixin(WorldOpenFlows.class)
public class ExperimentalWorldWarningMixin {

    // Static method: confirmWorldCreation(Minecraft, CreateWorldScreen, Lifecycle, Runnable, boolean)
    @Inject(
            method = "confirmWorldCreation",
            at = @At("HEAD"),
            cancellable = true
    )
    private static void alvidor$skipExperimentalWarning(
            Minecraft mc,
            CreateWorldScreen screen,
            Lifecycle lifecycle,
            Runnable onConfirm,
            boolean bypassNbtWarning,
            CallbackInfo ci
    ) {
        // Skip the experimental-settings warning and confirm world creation right away
        onConfirm.run();
        // Cancelling after the callback stops the original body from running as well.
        ci.cancel();
    }
}
