/*
 * Lets a mob be driven by a possession control instead of its own AI. Every Mob gets a control
 * slot through Possession.Host. At the start of serverAiStep, a mob with a control is offered to
 * Possession.drive, and the vanilla AI step is skipped for that tick when drive returns true.
 */
package com.alvidor.mixin.mob;

import com.alvidor.admin.Possession;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
public abstract class MobPossessMixin implements Possession.Host {

    /**
     * Null means not possessed, and then drive is never called.
     */
    @Unique
    private Possession.Control alvidor$possess;

    @Override
    public Possession.Control alvidor$control() {
        return alvidor$possess;
    }

    @Override
    public void alvidor$setControl(Possession.Control control) {
        alvidor$possess = control;
    }

    @Inject(method = "serverAiStep", at = @At("HEAD"), cancellable = true)
    private void alvidor$possessed(CallbackInfo ci) {
        // When drive returns false the vanilla AI step still runs, even though a control is set.
        if (alvidor$possess != null && Possession.drive((Mob) (Object) this)) ci.cancel();
    }
}
