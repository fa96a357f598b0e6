package com.alvidor.mixin.prof;

import com.alvidor.diag.prof.Prof;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.thread.BlockableEventLoop;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Brackets the idle wait of the server's event loop for the prof meter.
 *
 * <p>Both injections check the instance, so other event loops (such as the client's) are
 * not measured.
 */
@Mixin(BlockableEventLoop.class)
public abstract class BlockableEventLoopIdleMixin {

    /**
     * With require = 0, a missing target skips this hook instead of failing the mixin load.
     */
    @Inject(method = "waitForTasks", at = @At("HEAD"), require = 0)
    private void alvidor$idleStart(CallbackInfo ci) {
        if (Prof.on && (Object) this instanceof MinecraftServer) Prof.idleStart();
    }

    @Inject(method = "waitForTasks", at = @At("RETURN"), require = 0)
    private void alvidor$idleEnd(CallbackInfo ci) {
        // A RETURN hook does not run if waitForTasks throws. Prof.on is also read separately at
        // each end, so a toggle mid-wait leaves idleStart and idleEnd unpaired.
        if (Prof.on && (Object) this instanceof MinecraftServer) Prof.idleEnd();
    }
}
