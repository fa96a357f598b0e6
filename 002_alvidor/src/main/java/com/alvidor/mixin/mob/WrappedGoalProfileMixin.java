/*
 * Instruments every goal wrapper. The inner goal's canUse and tick calls are timed with
 * System.nanoTime and sent to GoalProfiler under the goal's simple class name, but only while
 * profiling is enabled. Starts and stops are always reported to MobDecisionLog. The inner goal is
 * reached through the shadowed field f_25994_.
 */
package com.alvidor.mixin.mob;

import com.alvidor.diag.GoalProfiler;
import com.alvidor.diag.MobDecisionLog;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WrappedGoal.class)
public abstract class WrappedGoalProfileMixin {

    /**
     * aliases also lets the shadow bind to a field named field_220775_a.
     */
    @Shadow(aliases = "field_220775_a")
    private Goal f_25994_;

    @Redirect(method = "canUse",
              at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/goal/Goal;canUse()Z"))
    private boolean alvidor$timeCanUse(Goal inner) {
        // When profiling is off the goal runs untimed, so the only added cost is the flag check.
        if (!GoalProfiler.enabled) return inner.m_8036_();
        long t = System.nanoTime();
        boolean result = inner.m_8036_();
        // Goals of the same class share one profiler entry. The canUse result is recorded along
        // with the time, which includes anything the goal itself calls.
        GoalProfiler.addCanUse(inner.getClass().getSimpleName(), System.nanoTime() - t, result);
        return result;
    }

    @Redirect(method = "tick",
              at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/goal/Goal;tick()V"))
    private void alvidor$timeTick(Goal inner) {
        if (!GoalProfiler.enabled) {
            inner.m_8037_();
            return;
        }
        long t = System.nanoTime();
        inner.m_8037_();
        GoalProfiler.addTick(inner.getClass().getSimpleName(), System.nanoTime() - t);
    }

    @Inject(method = "start", at = @At("HEAD"))
    private void alvidor$logStart(CallbackInfo ci) {
        // Runs at HEAD, before the inner goal's own start, whether profiling is on or not.
        MobDecisionLog.onGoal(f_25994_, true);
    }

    @Inject(method = "stop", at = @At("HEAD"))
    private void alvidor$logStop(CallbackInfo ci) {
        MobDecisionLog.onGoal(f_25994_, false);
    }
}
