package com.alvidor.mixin;

import com.alvidor.diag.GoalProfiler;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Times {@link Goal#canUse()} and {@link Goal#tick()} per goal-class for the
 * profiler. The redirect wraps the existing call so behavior is unchanged;
 * the elapsed nanoseconds are reported to the profiler.
 *
 * <p>Only canUse and tick are redirected. When the profiler is off, the only
 * extra cost is the {@link GoalProfiler#enabled} check.
 */
@Mixin(WrappedGoal.class)
public abstract class WrappedGoalProfileMixin {

    /**
     * Alias lets the shadow resolve under either field name.
     */
    @Shadow(aliases = "field_220775_a") private Goal f_25994_;

    @Redirect(method = "canUse",
              at = @At(value = "INVOKE",
                       target = "Lnet/minecraft/world/entity/ai/goal/Goal;canUse()Z"))
    private boolean alvidor$timeCanUse(Goal inner) {
        // When disabled, the call goes straight through with no clock reads.
        if (!GoalProfiler.enabled) return inner.m_8036_();
        long t0 = System.nanoTime();
        boolean ok = inner.m_8036_();
        // Totals are keyed by simple class name, so same-named goal classes from different
        // packages are merged.
        GoalProfiler.addCanUse(inner.getClass().getSimpleName(),
                               System.nanoTime() - t0, ok);
        return ok;
    }

    @Redirect(method = "tick",
              at = @At(value = "INVOKE",
                       target = "Lnet/minecraft/world/entity/ai/goal/Goal;tick()V"))
    private void alvidor$timeTick(Goal inner) {
        // Same fast path as canUse. Tick has no result, so only elapsed time is recorded.
        if (!GoalProfiler.enabled) { inner.m_8037_(); return; }
        long t0 = System.nanoTime();
        inner.m_8037_();
        GoalProfiler.addTick(inner.getClass().getSimpleName(),
                             System.nanoTime() - t0);
    }
}
