/*
 * Client-only hook that swaps the long argument of Timer.advanceTime on entry. While
 * TrailerClock.fakeTime is set, the method gets TrailerClock.fakeNow(real); otherwise it gets real
 * unchanged.
 */
package com.alvidor.mixin.dev;

import com.alvidor.dev.TrailerClock;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
@org.spongepowered.asm.mixin.Mixin(net.minecraft.client.Timer.class)
public abstract class TrailerTimerMixin {

    @org.spongepowered.asm.mixin.injection.ModifyVariable(method = "advanceTime",
            at = @org.spongepowered.asm.mixin.injection.At("HEAD"), argsOnly = true)
    private long alvidor$frameClock(long real) {
        return TrailerClock.fakeTime ? TrailerClock.fakeNow(real) : real;
    }
}
