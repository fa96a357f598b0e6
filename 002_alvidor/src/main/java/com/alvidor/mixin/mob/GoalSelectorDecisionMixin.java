/*
 * Makes a mob's decision log current while its goal selector runs. Once a log is attached through
 * alvidor$setDecisionLog, each tick and tickRunningGoals call passes it to MobDecisionLog.enter at
 * HEAD and keeps the returned previous value. At RETURN the call hands that saved value back to
 * MobDecisionLog.exit. Goal events raised during the call can therefore be recorded against this
 * selector's log. Separate saved slots let the two calls nest without overwriting each other's
 * restore value.
 */
package com.alvidor.mixin.mob;

import com.alvidor.diag.DecisionLogHolder;
import com.alvidor.diag.MobDecisionLog;

import net.minecraft.world.entity.ai.goal.GoalSelector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GoalSelector.class)
public abstract class GoalSelectorDecisionMixin implements DecisionLogHolder {

    /**
     * The log stays null until one is attached, and while it is null every hook below does
     * nothing.
     */
    @Unique
    private MobDecisionLog alvidor$log;
    /**
     * Saved slot for tick.
     */
    @Unique
    private MobDecisionLog alvidor$prev;
    /**
     * Saved slot for tickRunningGoals, which tick may call while its own slot is held.
     */
    @Unique
    private MobDecisionLog alvidor$prevRunning;

    /**
     * Each HEAD/RETURN pair tests this same field, so a log should be attached or replaced between
     * ticks for enter and exit to pair up.
     */
    @Override
    public void alvidor$setDecisionLog(MobDecisionLog log) {
        alvidor$log = log;
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void alvidor$enterTick(CallbackInfo ci) {
        if (alvidor$log != null) {
            // enter returns whatever log was current before, which is what exit later puts back.
            alvidor$prev = MobDecisionLog.enter(alvidor$log);
        }
    }

    @Inject(method = "tick", at = @At("RETURN"))
    private void alvidor$exitTick(CallbackInfo ci) {
        if (alvidor$log != null) {
            MobDecisionLog.exit(alvidor$prev);
        }
    }

    @Inject(method = "tickRunningGoals", at = @At("HEAD"))
    private void alvidor$enterRunning(boolean runningOnly, CallbackInfo ci) {
        if (alvidor$log != null) {
            alvidor$prevRunning = MobDecisionLog.enter(alvidor$log);
        }
    }

    @Inject(method = "tickRunningGoals", at = @At("RETURN"))
    private void alvidor$exitRunning(boolean runningOnly, CallbackInfo ci) {
        // When tickRunningGoals runs inside tick, the value restored here is this same log, which
        // stays current until tick's own exit.
        if (alvidor$log != null) {
            MobDecisionLog.exit(alvidor$prevRunning);
        }
    }
}
