package com.alvidor.mixin.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Pin a player riding another player to the carrier's shoulder.
 *
 * <p>Overrides {@code Entity.positionRider(Entity, MoveFunction)} when
 * both carrier and passenger are players. Offsets: 0.4 blocks along the
 * direction given by the carrier's body yaw, 0.72 of the carrier's
 * height up, lowered by 0.45 of the passenger's height. The passenger's
 * yaw and head yaw follow the carrier's body yaw and its pitch is
 * levelled.</p>
 */
@Mixin(Entity.class)
public abstract class PlayerCarryPositionMixin {

    @Inject(method = "positionRider(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity$MoveFunction;)V",
            at = @At("HEAD"), cancellable = true)
    private void alvidor$shoulderCarry(Entity passenger,
                                            Entity.MoveFunction move,
                                            CallbackInfo ci) {
        if (!(passenger instanceof Player)) return;
        if (!(((Object) this) instanceof Player carrier)) return;
        // The 0.4 offset lies along (cos, sin) of the carrier's f_20883_. At 0 degrees it is +0.4
        // on x; at 90 degrees it is +0.4 on z.
        double rad = Math.toRadians(carrier.f_20883_);
        double dx = Math.cos(rad) * 0.4;
        double dz = Math.sin(rad) * 0.4;
        double x = carrier.m_20185_() + dx;
        // Example: carrier and passenger both 1.8 tall give y = carrier y + 1.296 - 0.81, that is
        // +0.486.
        double y = carrier.m_20186_() + carrier.m_20206_() * 0.72
                - passenger.m_20206_() * 0.45;
        double z = carrier.m_20189_() + dz;
        // Goes through the caller's move function, so whatever placement it applies still happens.
        move.m_20372_(passenger, x, y, z);
        // Match carrier facing.
        passenger.m_146922_(carrier.f_20883_);
        passenger.m_5616_(carrier.f_20883_);
        passenger.m_146926_(0f);
        // Skip vanilla's rider positioning.
        ci.cancel();
    }
}
