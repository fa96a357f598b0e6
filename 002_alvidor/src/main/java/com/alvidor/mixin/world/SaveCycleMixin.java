/*
 * Brackets MinecraftServer.saveAllChunks with AutosaveReport calls: begin on entry and framed on
 * return. The sliced chunk and entity autosaves may still be draining after framed is reported,
 * since they continue on later ticks.
 */
package com.alvidor.mixin.world;

import com.alvidor.world.AutosaveReport;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Отчётная рамка цикла сохранения: {@link AutosaveReport#begin} в начале
 * {@code MinecraftServer.saveAllChunks}, {@link AutosaveReport#framed} при выходе из него.
 */
@Mixin(MinecraftServer.class)
public abstract class SaveCycleMixin {

    /**
     * Runs for every saveAllChunks call whatever its flags, and does not cancel it.
     */
    @Inject(method = "saveAllChunks", at = @At("HEAD"), require = 0)
    private void alvidor$cycleBegin(boolean suppressLog, boolean flush, boolean force,
            CallbackInfoReturnable<Boolean> cir) {
        AutosaveReport.begin();
    }

    /**
     * RETURN injects at each normal return point, so a call that throws never reports framed.
     */
    @Inject(method = "saveAllChunks", at = @At("RETURN"), require = 0)
    private void alvidor$cycleFramed(boolean suppressLog, boolean flush, boolean force,
            CallbackInfoReturnable<Boolean> cir) {
        AutosaveReport.framed();
    }
}
