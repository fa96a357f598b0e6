package com.alvidor.mixin.prof;

import com.alvidor.diag.prof.Prof;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Brackets each task the server runs on its main thread, handing the task's runnable to the
 * prof meter when it begins.
 */
@Mixin(MinecraftServer.class)
public abstract class ServerTaskProfMixin {

    /**
     * The full descriptor pins the TickTask overload of doRunTask.
     */
    @Inject(method = "doRunTask(Lnet/minecraft/server/TickTask;)V", at = @At("HEAD"), require = 0)
    private void alvidor$taskBegin(TickTask task, CallbackInfo ci) {
        // The cast works only because TickTaskProfAccessor is mixed into TickTask.
        if (Prof.on) Prof.taskBegin(((TickTaskProfAccessor) task).alvidor$runnable());
    }

    @Inject(method = "doRunTask(Lnet/minecraft/server/TickTask;)V", at = @At("RETURN"), require = 0)
    private void alvidor$taskEnd(TickTask task, CallbackInfo ci) {
        // Skipped when the task throws, so that taskBegin stays unmatched.
        if (Prof.on) Prof.taskEnd();
    }
}
