/*
 * Brackets each MinecraftServer.tickServer call with TrailerClock.serverBegin at its head and
 * TrailerClock.serverEnd on its way out. TrailerClock decides what the pair does.
 */
package com.alvidor.mixin.dev;

import com.alvidor.dev.TrailerClock;

@org.spongepowered.asm.mixin.Mixin(net.minecraft.server.MinecraftServer.class)
public abstract class TrailerServerLockstepMixin {

    @org.spongepowered.asm.mixin.injection.Inject(method = "tickServer",
            at = @org.spongepowered.asm.mixin.injection.At("HEAD"))
    private void alvidor$waitForFrame(java.util.function.BooleanSupplier haveTime,
                                          org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        TrailerClock.serverBegin();
    }

    @org.spongepowered.asm.mixin.injection.Inject(method = "tickServer",
            at = @org.spongepowered.asm.mixin.injection.At("RETURN"))
    private void alvidor$tickDone(java.util.function.BooleanSupplier haveTime,
                                      org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // RETURN injects before every return instruction, so each normal exit of tickServer
        // reaches serverEnd. A thrown exception skips it.
        TrailerClock.serverEnd();
    }
}
