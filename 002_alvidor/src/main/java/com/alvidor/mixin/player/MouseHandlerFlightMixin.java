package com.alvidor.mixin.player;

import com.alvidor.client.flight.JetFlightClient;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** In jet flight the mouse moves the flight's stick instead of turning the player. */
@Mixin(MouseHandler.class)
public abstract class MouseHandlerFlightMixin {

    @Shadow private double accumulatedDX;
    @Shadow private double accumulatedDY;

    @Inject(method = "turnPlayer", at = @At("HEAD"), cancellable = true)
    private void alvidor$flightStick(CallbackInfo ci) {
        if (!JetFlightClient.orientActive()) return;
        // The orientation writes the heading back each frame, so the host's turn is skipped and its deltas used up.
        JetFlightClient.mouseTurn(accumulatedDX, accumulatedDY);
        accumulatedDX = 0;
        accumulatedDY = 0;
        ci.cancel();
    }
}
