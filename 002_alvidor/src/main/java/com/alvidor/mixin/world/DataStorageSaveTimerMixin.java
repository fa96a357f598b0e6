/*
 * Times each DimensionDataStorage.save call on the main thread and adds the elapsed nanoseconds to
 * AsyncSavedDataWriter's running total. HEAD stores the start time in a per-instance field and
 * TAIL reports the difference.
 */
package com.alvidor.mixin.world;

import com.alvidor.world.AsyncSavedDataWriter;

import net.minecraft.world.level.storage.DimensionDataStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Замеряет время {@code DimensionDataStorage.save()} и передаёт его в {@link AsyncSavedDataWriter}. */
@Mixin(DimensionDataStorage.class)
public abstract class DataStorageSaveTimerMixin {

    /**
     * One slot per storage instance, overwritten on each save.
     */
    @Unique private long alvidor$t0;

    @Inject(method = "save()V", at = @At("HEAD"), require = 0)
    private void alvidor$start(CallbackInfo ci) {
        alvidor$t0 = System.nanoTime();
    }

    @Inject(method = "save()V", at = @At("TAIL"), require = 0)
    private void alvidor$end(CallbackInfo ci) {
        // TAIL covers only a normal return, so a save that throws adds no time.
        AsyncSavedDataWriter.addMainNs(System.nanoTime() - alvidor$t0);
    }
}
