/*
 * Gives every LivingEntity a RemoteMotion, created on first request through RemoteMotion.Holder,
 * and steps it at the start of aiStep. Stepping happens only on the client and only once a motion
 * exists. When RemoteMotion.step reports it acted, the shadowed counter f_20903_ is zeroed.
 * f_20934_ is also zeroed when the motion carries head data.
 */
package com.alvidor.mixin.net;

import com.alvidor.network.track.RemoteMotion;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class RemoteMotionMixin implements RemoteMotion.Holder {

    @Shadow
    protected int f_20903_;

    @Shadow
    protected int f_20934_;

    @Unique
    private RemoteMotion alvidor$motion;

    @Override
    public RemoteMotion alvidor$motion() {
        if (alvidor$motion == null) alvidor$motion = new RemoteMotion();
        return alvidor$motion;
    }

    @Override
    public void alvidor$stepMotion() {
        // Entities whose motion was never requested skip stepping without allocating one.
        if (alvidor$motion == null) return;
        LivingEntity self = (LivingEntity) (Object) this;
        // Server-side entities and steps that did nothing leave both counters untouched.
        if (!self.m_9236_().m_5776_() || !RemoteMotion.step(self, alvidor$motion)) return;
        f_20903_ = 0;
        if (alvidor$motion.hasHead) f_20934_ = 0;
    }

    @Inject(method = "aiStep", at = @At("HEAD"))
    private void alvidor$step(CallbackInfo ci) {
        alvidor$stepMotion();
    }
}
