package com.alvidor.mixin.prof;

import com.alvidor.diag.prof.Prof;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.profiling.ProfilerFiller;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks the server's tick profiler, world saves and crash path for the prof meter.
 *
 * <p>After {@code startMetricsRecordingTick} has set up the tick's profiler, {@link Prof#wrap}
 * may return a wrapper, which is then installed in its place.
 */
@Mixin(MinecraftServer.class)
public abstract class MinecraftServerProfMixin {

    /**
     * Shadowed so a wrapper from Prof.wrap can be written back as the server's profiler.
     */
    @Shadow private ProfilerFiller f_129754_;

    /**
     * TAIL runs after this tick's profiler is set up, so each tick's new profiler is the one that
     * gets wrapped.
     */
    @Inject(method = "startMetricsRecordingTick", at = @At("TAIL"), require = 0)
    private void alvidor$wrapProfiler(CallbackInfo ci) {
        if (!Prof.on) return;
        ProfilerFiller wrapped = Prof.wrap((MinecraftServer) (Object) this, this.f_129754_);
        // A null from wrap keeps the current profiler unchanged.
        if (wrapped != null) this.f_129754_ = wrapped;
    }

    @Inject(method = "saveEverything", at = @At("HEAD"), require = 0)
    private void alvidor$saveBegin(boolean quiet, boolean flush, boolean force,
                                       CallbackInfoReturnable<Boolean> cir) {
        if (Prof.on) Prof.saveBegin((MinecraftServer) (Object) this);
    }

    /**
     * RETURN is skipped when saveEverything throws, which leaves a saveBegin without its saveEnd.
     */
    @Inject(method = "saveEverything", at = @At("RETURN"), require = 0)
    private void alvidor$saveEnd(boolean quiet, boolean flush, boolean force,
                                     CallbackInfoReturnable<Boolean> cir) {
        if (Prof.on) Prof.saveEnd((MinecraftServer) (Object) this);
    }

    /** Reports the throwable {@code runServer} is about to build a crash report for. */
    @ModifyArg(method = "runServer", require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/MinecraftServer;constructOrExtractCrashReport(Ljava/lang/Throwable;)Lnet/minecraft/CrashReport;"))
    private Throwable alvidor$crashed(Throwable t) {
        // Unlike the other hooks, this one is not gated on Prof.on. The throwable is returned
        // unchanged, so the crash report is built from the same object.
        Prof.crashed(t);
        return t;
    }
}
