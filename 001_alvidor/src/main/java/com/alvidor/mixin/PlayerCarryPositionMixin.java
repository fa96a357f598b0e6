package com.alvidor.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Игрок, сидящий на другом игроке, размещается у него на плече вместо ванильной
 * позиции пассажира.
 */
@Mixin(Entity.class)
public abstract class PlayerCarryPositionMixin {

    /** Срабатывает, только если и несущий, и пассажир — игроки. */
    @Inject(method = "positionRider(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity$MoveFunction;)V",
            at = @At("HEAD"), cancellable = true)
    private void alvidor$shoulderCarry(Entity passenger, Entity.MoveFunction move, CallbackInfo ci) {
        // Any other rider pairing falls through to vanilla positioning.
        if (passenger instanceof Player && (Object) this instanceof Player carrier) {
            // Offset is 0.4 along (cos, sin) of f_20883_. Height example: carrier 1.8 and
            // passenger 1.8 give 1.8·0.72 − 1.8·0.45 = 1.296 − 0.81 = 0.486 above the carrier's
            // base.
            double yawRad = Math.toRadians(carrier.f_20883_);
            move.m_20372_(passenger,
                    carrier.m_20185_() + Math.cos(yawRad) * 0.4,
                    carrier.m_20186_() + carrier.m_20206_() * 0.72 - passenger.m_20206_() * 0.45,
                    carrier.m_20189_() + Math.sin(yawRad) * 0.4);
            // несомый повёрнут так же, как корпус несущего
            passenger.m_146922_(carrier.f_20883_);
            passenger.m_5616_(carrier.f_20883_);
            passenger.m_146926_(0.0f);
            // Without cancelling, vanilla would reposition the passenger after this.
            ci.cancel();
        }
    }
}
